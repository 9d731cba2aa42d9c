/*
 * The four top-level groups that AccountType constants fall into, each with a localizable display
 * name.
 */
package resto.back.accounting;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum AccountTypeGroup implements LocalizableName {
    ASSETS("Активы"),
    LIABILITIES("Обязательства"),
    EQUITY("Капитал"),
    INCOME_EXPENSES("Доходы/Расходы");

    AccountTypeGroup(String name) {
    }
}
