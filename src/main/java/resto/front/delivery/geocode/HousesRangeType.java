/*
 * Enumerates how a house range selects numbers (both parities, even only, odd only, or an explicit
 * list), each with a fixed numeric id.
 */
package resto.front.delivery.geocode;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum HousesRangeType implements LocalizableName {
    ALL(0, "Четные и нечетные"),
    EVEN(1, "Четные"),
    ODD(2, "Нечетные"),
    SPECIFIC_NUMBERS(3, "Выбранные номера");

    private final int id;

    HousesRangeType(int id, String name) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
