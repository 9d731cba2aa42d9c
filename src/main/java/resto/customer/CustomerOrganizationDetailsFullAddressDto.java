/*
 * Plain holder of an organization address split into six optional string parts, filled once
 * through the full constructor and read through getters, with no setters. The protected
 * no-argument constructor, marked with ConstructorWithoutArgs, leaves every part null. toString
 * lists all six parts by name through Guava's toStringHelper, and null parts are included.
 */
package resto.customer;

import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Адрес организации-заказчика по частям: индекс, страна, регион, город, улица, дом. Любая часть может быть null.
 */
@DataClass
public class CustomerOrganizationDetailsFullAddressDto {
    @Nullable
    private String postCode;
    @Nullable
    private String country;
    @Nullable
    private String region;
    @Nullable
    private String city;
    @Nullable
    private String street;
    @Nullable
    private String house;

    /**
     * Leaves all six parts null; no setter exists, so the getters return null on an instance built
     * this way.
     */
    @ConstructorWithoutArgs
    protected CustomerOrganizationDetailsFullAddressDto() {
    }

    /**
     * Arguments are stored as given, without trimming or validation, so empty strings and nulls
     * both pass through unchanged.
     */
    public CustomerOrganizationDetailsFullAddressDto(@Nullable String postCode, @Nullable String country, @Nullable String region,
                                                     @Nullable String city, @Nullable String street, @Nullable String house) {
        this.postCode = postCode;
        this.country = country;
        this.region = region;
        this.city = city;
        this.street = street;
        this.house = house;
    }

    @Nullable
    public String getPostCode() {
        return postCode;
    }

    @Nullable
    public String getCountry() {
        return country;
    }

    @Nullable
    public String getRegion() {
        return region;
    }

    @Nullable
    public String getCity() {
        return city;
    }

    @Nullable
    public String getStreet() {
        return street;
    }

    @Nullable
    public String getHouse() {
        return house;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("postCode", postCode)
                .add("country", country)
                .add("region", region)
                .add("city", city)
                .add("street", street)
                .add("house", house)
                .toString();
    }
}
