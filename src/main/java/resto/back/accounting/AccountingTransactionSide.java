/*
 * Two sides of an accounting transaction, debit and credit, each declared with a Russian display
 * name.
 */
package resto.back.accounting;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

/**
 * Сторона транзакции.
 */
@DataClass
public enum AccountingTransactionSide implements LocalizableName {
    DEBIT("Дебет"),
    CREDIT("Кредит");

    private AccountingTransactionSide(String name) {
    }
}
