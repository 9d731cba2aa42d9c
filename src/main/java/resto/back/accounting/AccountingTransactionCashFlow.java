package resto.back.accounting;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

/**
 * The constructor argument is a display label and is ignored.
 */
@DataClass
public enum AccountingTransactionCashFlow implements LocalizableName {
    /**
     * Участвует в движении денежных средств
     */
    CASH_FLOW("Участвует в ДДС"),
    /**
     * Не участвует в движении денежных средств
     */
    NOT_CASH_FLOW("Не участвует в ДДС");

    AccountingTransactionCashFlow(String ignore) {
    }
}
