/*
 * Enumerates four geocoding service types, each declared with a readable display name, as a
 * localizable data-class field value.
 */
package resto.front.delivery.geocode;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DeliveryGeocodeServiceType implements LocalizableName {
    YANDEX("Yandex"),
    GOOGLE("Google"),
    OPENSTREETMAP("OpenStreetMap"),
    TWOGIS("2GIS");

    DeliveryGeocodeServiceType(String name) {}
}
