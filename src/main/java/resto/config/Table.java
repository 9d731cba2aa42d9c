/*
 * A cached, persisted dining table entity. It holds a number, a list of seats, a seat count,
 * time-pay and petrol flags, and an optional default product. Only setNum wraps its change in
 * updating() and update(); the other setters assign the field directly. The constructor that takes
 * a name string saves the entity, while the one that takes a resource id does not.
 */
package resto.config;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({"tableView", "index"})
public class Table extends LocalizableNamePersistedEntity {
	@Updatable
	private int num;

	@NotNull
	@Updatable
	private List<Integer> places = new ArrayList<>();

	// placesNum is set on its own and is never derived from the size of places.
	@Updatable
	private int placesNum;

	@Updatable
	@DefaultBool(false)
	private boolean isTimePayTable = false;

	@Updatable
	@DefaultBool(false)
	private boolean isPetrolTable = false;

	@Updatable
	@DefaultNull
	private Product defaultProduct = null;

	@ConstructorWithoutArgs(publicInSharp = true)
	protected Table() {
	}

	public Table(Guid id, String name, int num) {
		super(id, name);
		this.num = num;

		// The new table is persisted right away
		save();
	}

	// Unlike the name-based constructor, this one does not call save().
	public Table(Guid id, LocalizedMessages nameResourceId, int num) {
		super(id, nameResourceId);
		this.num = num;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		updating();
		this.num = num;
		update();
	}

	public List<Integer> getPlaces() {
		return places;
	}

	// The given list is stored as is, without updating() and update(), and may be null.
	public void setPlaces(List<Integer> places) {
		this.places = places;
	}

	public int getPlacesNum() {
		return placesNum;
	}

	public void setPlacesNum(int placesNum) {
		this.placesNum = placesNum;
	}

	// A null list and an empty list both count as having no places.
	public boolean hasPlaces() {
		return places != null && !places.isEmpty();
	}

	public boolean isTimePayTable() {
		return isTimePayTable;
	}

	public void setTimePayTable(boolean timePayTable) {
		isTimePayTable = timePayTable;
	}

	public boolean isPetrolTable() {
		return isPetrolTable;
	}

	public void setPetrolTable(boolean petrolTable) {
		isPetrolTable = petrolTable;
	}

	@Nullable
	public Product getDefaultProduct() {
		return defaultProduct;
	}

	public void setDefaultProduct(@Nullable Product defaultProduct) {
		this.defaultProduct = defaultProduct;
	}

	@Override
	protected String toStringOverride() {
		// Prints num, name, places and placesNum only. The flags and the default product are left
		// out.
		return "Table{" +
				"num=" + num +
				", name='" + getName() + '\'' +
				", places=" + places +
				", placesNum=" + placesNum +
				'}';
	}
}
