/*
 * Ranks event severity in three levels, each with an integer from 2 for HIGH down to 0 for LOW,
 * read through getValue.
 */
package resto.event;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum UserEventSeverity implements LocalizableName {
    HIGH(2, "Высокая"),
    MIDDLE(1, "Средняя"),
    LOW(0, "Низкая");

    private int value;

    UserEventSeverity(int value, String name) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
