/*
 * Names the ways an auto-added product can be applied, each constant carrying a display label.
 */
package resto.front.autoAdditionSettings;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum AutoAdditionType implements LocalizableName {
    PER_PRODUCT("Для блюд"),
    PER_PERSON("Для каждой персоны"),
    FOR_ORDER("На весь заказ"),
    BY_ZONE("По зоне доставки");

    AutoAdditionType(String name) {

    }
}
