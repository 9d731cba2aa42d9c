package resto.back.sales;

import resto.db.DataClass;
import resto.utils.Exceptions;

/**
 * Группа транзакций, проверяемых при приеме смены.
 */
@DataClass
public enum ClosedSessionTransactionGroup {
    /**
     * Оплаты картой.
     */
    CARD,
    /**
     * Кредит.
     */
    CREDIT,
    /**
     * Выдачи из кассы.
     */
    PAYOUT,
    /**
     * Внесения в кассу.
     */
    PAYIN;

    /**
     * Можно ли редактировать сумму группы при приеме смены.
     */
    public boolean isSumEditable() {
        // Only PAYOUT sums may be edited; any constant added later must be listed here or this
        // throws.
        switch (this) {
            case CARD:
            case CREDIT:
            case PAYIN:
                return false;
            case PAYOUT:
                return true;
            default:
                throw Exceptions.illegalArgument(this.toString());
        }
    }
}
