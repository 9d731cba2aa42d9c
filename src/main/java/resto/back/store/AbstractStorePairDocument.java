/*
 * Base for store documents that work with a source and a destination store, either of which may be
 * null, and that remap both stores when the document is duplicated.
 */
package resto.back.store;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Set;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.back.documents.StoresMapping;
import resto.db.Entity;
import resto.db.hibernate.Property;

@MappedSuperclass
@AccessType("field")
public abstract class AbstractStorePairDocument<TItem extends Entity & ProductDocumentItem> extends AbstractStoreDocument<TItem> {

	public static final Property<Store> STORE_FROM = new Property<Store>("storeFrom");
	public static final Property<Store> STORE_TO = new Property<Store>("storeTo");

	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	private Store storeFrom;

	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	private Store storeTo;

	protected AbstractStorePairDocument() {
		super();
	}

	protected AbstractStorePairDocument(@NotNull String documentNumber, @NotNull Date dateIncoming, Store storeFrom, Store storeTo) {
		super(documentNumber, dateIncoming);
		this.storeFrom = storeFrom;
		this.storeTo = storeTo;
	}

	public void setStoreFrom(Store storeFrom) {
		this.storeFrom = storeFrom;
		// Each setter calls update() after changing a store, while updateStores below assigns the
		// fields without it.
		update();
	}

	public void setStoreTo(Store storeTo) {
		this.storeTo = storeTo;
		update();
	}

	public Store getStoreFrom() {
		return storeFrom;
	}

	public Store getStoreTo() {
		return storeTo;
	}

	@Override
	protected void updateStores(StoresMapping storesMapping) {
		// Both stores go through the mapping; StoresMapping decides what getNewStore returns for
		// an unmapped or null store.
		storeTo = storesMapping.getNewStore(storeTo);
		storeFrom = storesMapping.getNewStore(storeFrom);
	}

	@Override
	@NotNull
	public Set<Store> getAllStores() {
		Set<Store> stores = Sets.newHashSet();
		// Null stores are skipped and equal source and destination stores appear once, so the set
		// holds zero to two stores.
		if (storeTo != null) {
			stores.add(storeTo);
		}
		if (storeFrom != null) {
			stores.add(storeFrom);
		}
		return stores;
	}

}
