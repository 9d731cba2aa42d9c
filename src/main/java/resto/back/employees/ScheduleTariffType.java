/*
 * Lists the two tariff types a ScheduleType can carry; ScheduleType defaults to PER_HOUR.
 */
package resto.back.employees;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ScheduleTariffType {

    FIXED,

    PER_HOUR
}
