/*
 * Lists four period lengths, from an hour up to a month, each declared with a Russian display
 * label.
 */
package resto.back.store;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum PeriodType implements LocalizableName{
    HOUR("Час"),
    DAY("День"),
    WEEK("Неделя"),
    MOUNTH("Месяц");
    PeriodType(String name) {
    }
}
