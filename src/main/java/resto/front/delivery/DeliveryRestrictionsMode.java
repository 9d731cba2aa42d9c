/*
 * Lists the three ways delivery zones can be configured, stored as an entity field with
 * localizable names.
 */
package resto.front.delivery;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DeliveryRestrictionsMode implements LocalizableName {
    DO_NOT_USE("Не использовать"),

    MAP_POLYGONS("Карта"),

    MANUALLY_DEFINED("Ручное создание");

    DeliveryRestrictionsMode(String ruName) {

    }
}
