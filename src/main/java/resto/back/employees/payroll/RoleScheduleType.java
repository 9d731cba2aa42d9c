/*
 * Lists three role schedule constants, each built with a Russian label, and implements
 * LocalizableName and EnumeratedAsString.
 */
package resto.back.employees.payroll;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum RoleScheduleType implements LocalizableName, EnumeratedAsString {
    BYSESSION("По расписанию"),
    BYTIME("Свободный"),
    STEADY_SALARY("Оклад");

    RoleScheduleType(String name) {
    }
}
