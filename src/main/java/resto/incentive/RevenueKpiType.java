package resto.incentive;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Persisted enum for the revenue figure a payout is measured against. Keep names and order stable.
 */
@DataClassEntityField
public enum RevenueKpiType implements LocalizableName {

    DIRECT_REVENUE("полная выручка"),      // прямое начисление на основе полной выручки
    REVENUE_PER_HOUR("выручка в час"),  // выручка в час
    PERCENT_OF_TOTAL_REVENUE("% от всей выручки");   // % от всей выручки

    RevenueKpiType(String name) {}

}
