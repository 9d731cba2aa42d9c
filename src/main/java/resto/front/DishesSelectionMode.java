/*
 * How a dish's status is advanced on screen: by short or long press with a selection popup, or by
 * short press straight to the next status.
 */
package resto.front;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DishesSelectionMode implements LocalizableName {
    SHORT_CLICK_WITH_POPUP("Перевод статуса обычным нажатием"),
    LONG_CLICK_WITH_POPUP("Перевод статуса долгим нажатием"),
    SHORT_CLICK_NO_POPUP("Перевод статуса в следующий без открытия окна выбора"),;

    DishesSelectionMode(String name) {
    }

}
