/*
 * Request-side delivery address for the external assignation service. It holds a raw one-line
 * address and optional city, street, building and house parts, all set through setters. No getters
 * are declared, so the values are reachable only through field access.
 */
package resto.front.deliveryExternalAssignation.data;

import org.jetbrains.annotations.Nullable;

/**
 * Адрес доставки в запросе к внешнему сервису назначения. Любая часть может отсутствовать.
 */
public class Address {
    /**
     * The full address as one string. The separate parts may be set as well as this or instead of
     * it.
     */
    @Nullable private String raw;
    @Nullable private String city;
    @Nullable private String street;
    @Nullable private String building;
    @Nullable private String house;

    public void setRaw(@Nullable String raw) {
        this.raw = raw;
    }

    public void setCity(@Nullable String city) {
        this.city = city;
    }

    public void setStreet(@Nullable String street) {
        this.street = street;
    }

    public void setBuilding(@Nullable String building) {
        this.building = building;
    }

    public void setHouse(@Nullable String house) {
        this.house = house;
    }
}
