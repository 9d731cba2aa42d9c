/*
 * Client-sent delivery address used for assignation, read through getters only. Each of the five
 * parts defaults to null when the client omits it. The fields are the same as those of the
 * request-side Address, so a caller can copy them one to one.
 */
package resto.front.deliveryExternalAssignation.dto;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;

/**
 * Адрес доставки, присланный клиентом для назначения точки доставки.
 */
@DataClass
public class AssignationAddress {
    /**
     * There are no setters or constructors, so values arrive only when the data-class framework
     * fills the fields.
     */
    @DefaultNull @Nullable private String raw;
    @DefaultNull @Nullable private String city;
    @DefaultNull @Nullable private String street;
    @DefaultNull @Nullable private String building;
    @DefaultNull @Nullable private String house;

    @Nullable
    public String getRaw() {
        return raw;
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
    public String getBuilding() {
        return building;
    }

    @Nullable
    public String getHouse() {
        return house;
    }
}
