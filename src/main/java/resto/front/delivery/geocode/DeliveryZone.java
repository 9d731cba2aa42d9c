/*
 * Named delivery zone stored via the DataClassEntityField annotation: a polygon of points plus
 * address bindings and a deletion flag. findDeliveryZonesByGeocodeResponse tests points against
 * the coordinate list, and the order of that list defines the polygon edges. The getters return
 * the zone's own mutable lists, so changes made through them change the zone.
 */
package resto.front.delivery.geocode;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;

@DataClassEntityField
public class DeliveryZone {

	@NotNull
	private final String name;

	@NotNull
	@DefaultBool(false)
	private final boolean isDeleted;

	@NotNull
	private final List<DeliveryZonePoint> coordinates = Lists.newArrayList();

	@NotNull
	private final List<DeliveryZoneAddressBinding> addresses = Lists.newArrayList();

	protected DeliveryZone() {
		this.name = null;
        this.isDeleted = false;
	}

    public DeliveryZone(@NotNull String name, @NotNull boolean isDeleted) {
        this.name = name;
        this.isDeleted = isDeleted;
    }

	@NotNull
    public String getName() {
	    return name;
    }

	@NotNull
    public Boolean getIsDeleted() {
        return isDeleted;
    }

	@NotNull
	public Collection<DeliveryZonePoint> getCoordinates() {
        return coordinates;
    }

	@NotNull
	public Collection<DeliveryZoneAddressBinding> getAddresses() {
		return addresses;
	}
}
