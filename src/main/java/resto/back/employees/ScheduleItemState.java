/*
 * Lists the states of a schedule item, each paired with a numeric id that getId returns.
 */
package resto.back.employees;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ScheduleItemState implements LocalizableName {
    UNKNOWN(0, ""),

    MISSED(1, "пропущена"),
    WORKED(2, "отработана"),

    WORKING(3, "работает");

    private int id;

    /**
     * Only the id is kept; the name argument is not stored.
     */
    ScheduleItemState(int id, String name) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
