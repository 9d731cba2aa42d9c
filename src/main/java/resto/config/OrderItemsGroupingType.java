/*
 * Lists the two ways order items can be grouped: by guests or by courses.
 */
package resto.config;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum OrderItemsGroupingType implements LocalizableName {
    GUESTS("По гостям"),
    COURSES("По курсам");

    OrderItemsGroupingType(String text) {
    }
}
