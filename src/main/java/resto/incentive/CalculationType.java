/*
 * Two ways to calculate an amount: a fixed sum, or a percent of a sum.
 */
package resto.incentive;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum CalculationType implements LocalizableName {

    FIXED("сумма"),
    PERCENT("% от суммы");

    CalculationType(String name) {}

}
