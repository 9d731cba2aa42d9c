/*
 * Kinds of compensation: a fixed payment, one based on revenue, or one based on quantity.
 */
package resto.incentive;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum CompensationType implements LocalizableName {

    FIXED_PAYMENT("Фиксированная компенсация"),
    REVENUE_LEVEL("По выручке"),
    QUANTITY("По количеству");

    CompensationType(String name) {}

}
