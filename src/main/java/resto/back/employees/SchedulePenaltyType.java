/*
 * Distinguishes the two kinds of schedule penalty: LATE and EARLY.
 */
package resto.back.employees;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum SchedulePenaltyType {
    LATE, EARLY
}
