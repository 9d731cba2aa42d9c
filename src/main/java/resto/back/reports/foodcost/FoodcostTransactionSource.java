/*
 * Enumerates three document kinds a food-cost report can take transactions from, each with Russian
 * display text.
 */
package resto.back.reports.foodcost;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum FoodcostTransactionSource implements LocalizableName {

    SALES_DOCUMENT_AUTO("Автоматические акты реализации"),
    SALES_DOCUMENT_MANUAL("Ручные акты реализации"),
    OUTGOING_INVOICE("Расходные накладные");

    FoodcostTransactionSource(String name) {}

}
