/*
 * Spans over which revenue is counted: a chosen period, a cash register shift, all time, or a
 * month.
 */
package resto.incentive;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum RevenueCalculationType implements LocalizableName {

    PERIOD("За период"),
    SHIFT("За кассовую смену"),
    ALL("За все время"),
    MONTH("За месяц");

    RevenueCalculationType(String name) {}

}
