/*
 * Tells whether a dish was removed from an order, with or without a write-off, or was not removed
 * at all.
 */
package resto.back.sales;

import resto.back.sales.dao.OlapNullToDefault;
import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
@OlapNullToDefault("NOT_DELETED")
public enum DishDeletionStatus implements LocalizableName {
    DELETED_WITHOUT_WRITEOFF ("Удалено без списания"),
    DELETED_WITH_WRITEOFF ("Удалено со списанием"),
    NOT_DELETED ("Не удалено"), // default
    ;

    DishDeletionStatus(String name) {
    }
}
