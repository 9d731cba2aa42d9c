/*
 * Operation kinds of a transaction: storno, prepayment and its return, no payment, and payment,
 * each localizable through LocalizableName.
 */
package resto.back.accounting;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum TransactionTypeOperation implements LocalizableName {
    STORNED("Сторнирование"),
    PREPAY("Предоплата"),
    PREPAY_RETURN("Возврат предоплаты"),
    NO_PAYMENT("(без оплаты)"),
    PAYMENT("Оплата");

    TransactionTypeOperation(String name) {
    }
}
