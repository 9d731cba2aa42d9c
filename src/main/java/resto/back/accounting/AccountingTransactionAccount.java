/*
 * Defines the two kinds of accounting transaction, a store transaction and an account transaction,
 * as a persisted data enum.
 */
package resto.back.accounting;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum AccountingTransactionAccount implements LocalizableName {
    /**
     * Складская транзакция
     */
    STORE("Склад"),
    /**
     * Транзакция по счёту
     */
    ACCOUNT("Счет");

    AccountingTransactionAccount(String localizableName) {
    }
}
