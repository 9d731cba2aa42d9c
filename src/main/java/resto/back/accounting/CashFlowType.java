/*
 * Lists the three kinds of activity a cash flow category can belong to; the enum is marked as a
 * data class entity field.
 */
package resto.back.accounting;

import resto.db.DataClassEntityField;
import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizableName;

/**
 * Вид деятельности, к которому относится категория ДДС.
 */
@DataClassEntityField
public enum CashFlowType implements LocalizableName {
    OPERATIONAL("Операционная деятельность"),
    INVESTMENT("Инвестиционная деятельность"),
    FINANCE("Финансовая деятельность");

    CashFlowType(String name) {
    }

    @Override
    public String toString() {
        // Display text comes from the localization lookup for this constant, not from the
        // constant's name.
        return LocalizationUtil.getEnumName(this);
    }
}
