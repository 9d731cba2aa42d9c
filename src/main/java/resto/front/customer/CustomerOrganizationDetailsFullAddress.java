/*
 * An embeddable value for an organization's address, split into six optional string parts from
 * post code to house. Each part may be null and defaults to null. The public constructor sets the
 * parts once and they are only read afterwards, as the class has no setters.
 */
package resto.front.customer;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

/**
 * Адрес организации-заказчика по частям: индекс, страна, регион, город, улица, дом.
 */
@DataClassEntityField
@Embeddable
@AccessType("field")
public class CustomerOrganizationDetailsFullAddress {

    /**
     * The parts are independent: nothing checks, for example, that a street comes with a city, so
     * any mix of nulls is stored as it is.
     */
    @Nullable @DefaultNull private String postCode;
    @Nullable @DefaultNull private String country;
    @Nullable @DefaultNull private String region;
    @Nullable @DefaultNull private String city;
    @Nullable @DefaultNull private String street;
    @Nullable @DefaultNull private String house;

    @SuppressWarnings("unused") // Используется Hibernate
    protected CustomerOrganizationDetailsFullAddress() {
    }

    /**
     * The argument order is postCode, country, region, city, street, house; all six are strings,
     * so swapped arguments still compile.
     */
    public CustomerOrganizationDetailsFullAddress(@Nullable String postCode, @Nullable String country, @Nullable String region,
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
}
