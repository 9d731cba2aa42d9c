/*
 * A mutable postal address made of city, street, house and an optional building, filled either
 * through the four-argument constructor or through the no-argument constructor followed by
 * setters. Each required field carries both the Hibernate validator NotNull and the JetBrains
 * NotNull annotation. The constructor and setters do no checking themselves, so a null is stored
 * as given.
 */
package resto.front.deliveryLogistics.dto;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class LogisticAddressDto {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String city;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String street;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String house;

    /**
     * The only part of the address with no required annotation; null means there is no building.
     */
    @Nullable
    private String building;

    /**
     * Leaves every field null, so city, street and house stay null until their setters are called.
     */
    public LogisticAddressDto() {
    }

    /**
     * Takes the arguments in the order city, street, house, building, with building allowed to be
     * null.
     */
    public LogisticAddressDto(@org.jetbrains.annotations.NotNull String city,
                              @org.jetbrains.annotations.NotNull String street,
                              @org.jetbrains.annotations.NotNull String house,
                              @Nullable String building) {
        this.city = city;
        this.street = street;
        this.house = house;
        this.building = building;
    }

    @Nullable
    public String getBuilding() {
        return building;
    }

    public void setBuilding(@Nullable String building) {
        this.building = building;
    }

    @org.jetbrains.annotations.NotNull
    public String getCity() {
        return city;
    }

    public void setCity(@org.jetbrains.annotations.NotNull String city) {
        this.city = city;
    }

    @org.jetbrains.annotations.NotNull
    public String getHouse() {
        return house;
    }

    public void setHouse(@org.jetbrains.annotations.NotNull String house) {
        this.house = house;
    }

    @org.jetbrains.annotations.NotNull
    public String getStreet() {
        return street;
    }

    public void setStreet(@org.jetbrains.annotations.NotNull String street) {
        this.street = street;
    }
}
