/*
 * Ties a delivery zone to one street, an index string and a HousesRange, with setters for each.
 * includes answers whether a given street, index and house fall under this binding.
 */
package resto.front.delivery.geocode;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Guid;

@DataClassEntityField
public class DeliveryZoneAddressBinding {

	@NotNull
	@org.jetbrains.annotations.NotNull
	private Guid streetId;

	@org.jetbrains.annotations.NotNull
	private String index;

	@org.jetbrains.annotations.NotNull
	private HousesRange houses;

	protected DeliveryZoneAddressBinding() {
	}

	public DeliveryZoneAddressBinding(@org.jetbrains.annotations.NotNull Guid streetId,
			@org.jetbrains.annotations.NotNull String index, @org.jetbrains.annotations.NotNull HousesRange houses) {
		this.streetId = streetId;
		this.index = index;
		this.houses = houses;
	}

	@org.jetbrains.annotations.NotNull
	public Guid getStreetId() {
		return streetId;
	}

	public void setStreetId(@org.jetbrains.annotations.NotNull Guid streetId) {
		this.streetId = streetId;
	}

	@org.jetbrains.annotations.NotNull
	public String getIndex() {
		return index;
	}

	public void setIndex(@org.jetbrains.annotations.NotNull String index) {
		this.index = index;
	}

	@org.jetbrains.annotations.NotNull
	public HousesRange getHouses() {
		return houses;
	}

	public void setHouses(@org.jetbrains.annotations.NotNull HousesRange houses) {
		this.houses = houses;
	}

	/**
	 * The street ids must match under Objects.equals, so two nulls also match. A blank index
	 * argument skips the index check; otherwise the comparison ignores case, so a stored "ab1"
	 * matches "AB1". The house decision is left to HousesRange.includes.
	 */
	public boolean includes(Guid streetId, String index, String house) {
		if (!Objects.equals(this.streetId, streetId)) {
			return false;
		}

		if (StringUtils.isNotBlank(index)) {
			if (!this.index.equalsIgnoreCase(index)) {
				return false;
			}
		}

		return houses.includes(house);
	}
}
