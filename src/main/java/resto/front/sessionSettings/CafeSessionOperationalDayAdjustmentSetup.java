/*
 * Selects whether operational day adjustment goes by the day's start time or by its end time.
 */
package resto.front.sessionSettings;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum CafeSessionOperationalDayAdjustmentSetup implements LocalizableName {

    BY_START_TIME("По времени начала УД"),
    BY_CLOSE_TIME("По времени окончания УД");

    private CafeSessionOperationalDayAdjustmentSetup(String name) {
    }

}
