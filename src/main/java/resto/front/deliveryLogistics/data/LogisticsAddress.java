/*
 * Address sent to the logistics service in one of two forms. The string constructor fills only
 * addressString. The no-argument constructor plus the setters fill city, street, house and
 * building instead. addressString has no setter, so it is fixed at construction; nothing here
 * stops both forms from being present at once.
 */
package resto.front.deliveryLogistics.data;

import org.jetbrains.annotations.Nullable;

/**
 * Адрес для сервиса логистики: либо строкой целиком, либо по частям.
 */
public class LogisticsAddress {
    @Nullable private String addressString;
    @Nullable private String city;
    @Nullable private String street;
    @Nullable private String house;
    @Nullable private String building;

    /**
     * Part-wise form: addressString stays null and the parts are set afterwards.
     */
    public LogisticsAddress() {
    }

    /**
     * Whole-string form: the parts stay null unless setters are also called.
     */
    public LogisticsAddress(@Nullable String addressString) {
        this.addressString = addressString;
    }

    @Nullable
    public String getAddressString() {
        return addressString;
    }

    @Nullable
    public String getCity() {
        return city;
    }

    public void setCity(@Nullable String city) {
        this.city = city;
    }

    @Nullable
    public String getStreet() {
        return street;
    }

    public void setStreet(@Nullable String street) {
        this.street = street;
    }

    @Nullable
    public String getHouse() {
        return house;
    }

    public void setHouse(@Nullable String house) {
        this.house = house;
    }

    @Nullable
    public String getBuilding() {
        return building;
    }

    public void setBuilding(@Nullable String building) {
        this.building = building;
    }
}
