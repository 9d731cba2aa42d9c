/*
 * Holds an immutable blacklisted delivery address: a street id and name plus optional house,
 * building and flat. Identity rests on the street id, house, building and flat only, so equals and
 * hashCode agree and both ignore the street name. There are two text forms. toString always uses
 * the standard localized templates, while asString switches the street and house templates when
 * the UAE addressing regional feature is enabled.
 */
package resto.front.customer;

import static com.google.common.base.Strings.isNullOrEmpty;
import static resto.licensing.LicenseService.isRegionalFeatureEnabled;
import static resto.localization.LocalizationUtil.getMessage;
import static resto.localization.generated.RestoServerResources.DELIVERY_EMPTY_STREET_NAME;
import static resto.localization.generated.RestoServerResources.DeliveryAddress_Flat;
import static resto.localization.generated.RestoServerResources.DeliveryAddress_House;
import static resto.localization.generated.RestoServerResources.DeliveryAddress_Street;
import static resto.localization.generated.RestoServerResources.DeliveryAddress_UaeAddressDetails;
import static resto.localization.generated.RestoServerResources.DeliveryAddress_UaeStreet;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.licensing.RegionalFeatureId;

/**
 * Данные адреса, добавленного в черный список
 */
@DataClass
public class BlackListAddressInfo {
    @NotNull
    private final Guid streetId;
    @NotNull
    private final String streetName;
    @Nullable
    private final String house;
    @Nullable
    private final String building;
    @Nullable
    private final String flat;

    /**
     * Builds the placeholder address from the predefined empty street id and a localized
     * empty-street name. House, building and flat stay null. Because equals compares strings with
     * StringUtils.equals, null and empty strings differ, so this instance is not equal to one
     * built with the same street id and empty strings.
     */
    public BlackListAddressInfo() {
        streetId = PredefinedGuids.EMPTY_STREET_ID.getId();
        streetName = getMessage(DELIVERY_EMPTY_STREET_NAME);
        flat = null;
        building = null;
        house = null;
    }

    public BlackListAddressInfo(Guid streetId,
                                String streetName,
                                String house,
                                String building,
                                String flat) {
        this.streetId = streetId;
        this.streetName = streetName;
        // Null house, building and flat are stored as empty strings, so objects from this
        // constructor never hold nulls in these three fields.
        this.house = house != null ? house : "";
        this.building = building != null ? building : "";
        this.flat = flat != null ? flat : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BlackListAddressInfo that = (BlackListAddressInfo) o;

        // The street name is not compared, so records with the same street id and house details
        // but different street names are equal.
        if (!StringUtils.equals(building, that.building)) return false;
        if (!StringUtils.equals(flat, that.flat)) return false;
        if (!StringUtils.equals(house, that.house)) return false;
        if (!streetId.equals(that.streetId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = streetId.hashCode();
        // Uses the usual 31-multiplier combination over the same fields as equals, where a null
        // field adds 0.
        result = 31 * result + (house != null ? house.hashCode() : 0);
        result = 31 * result + (building != null ? building.hashCode() : 0);
        result = 31 * result + (flat != null ? flat.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // For example, house "5", building "2" and empty flat give the street text, ", ", the
        // house text, then "/2", with no flat part. The house part is always written, even when it
        // is empty.
        StringBuilder sb = new StringBuilder(getMessage(DeliveryAddress_Street, streetName));
        sb.append(", ").append(getMessage(DeliveryAddress_House, house));
        if (!isNullOrEmpty(building)) {
            sb.append("/").append(building);
        }
        if (!isNullOrEmpty(flat)) {
            sb.append(", ").append(getMessage(DeliveryAddress_Flat, flat));
        }
        return sb.toString();
    }

    public String asString() {
        // The regional feature is checked on every call. Only the street and house templates
        // change, while the building suffix and flat template match toString.
        final boolean isUseUaeAddressingSystem = isRegionalFeatureEnabled(RegionalFeatureId.UAE_ADDRESSING_SYSTEM);

        StringBuilder sb = new StringBuilder(
                isUseUaeAddressingSystem ?
                getMessage(DeliveryAddress_UaeStreet, streetName) :
                getMessage(DeliveryAddress_Street, streetName));
        sb.append(", ")
                .append(
                        isUseUaeAddressingSystem ? getMessage(DeliveryAddress_UaeAddressDetails, house)
                                : getMessage(DeliveryAddress_House, house));
        if (!isNullOrEmpty(building)) {
            sb.append("/").append(building);
        }
        if (!isNullOrEmpty(flat)) {
            sb.append(", ").append(getMessage(DeliveryAddress_Flat, flat));
        }
        return sb.toString();
    }
}
