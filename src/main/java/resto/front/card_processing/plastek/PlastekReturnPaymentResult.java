/*
 * Reply to a refund that reports the card's balance afterwards, the refunded operation id, and the
 * amount and id of the returned bonus operation. It overrides neither printBody nor
 * printSignature, so it uses what PlastekOperationTaskResult provides.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;

@DataClass
public class PlastekReturnPaymentResult extends PlastekOperationTaskResult {

    protected PlastekReturnPaymentResult() {
    }

    // Текущий обычный баланс
    private BigDecimal balance;

    public BigDecimal getBalance() {
        return balance;
    }

    // идентификатор возвращаемой операции
    private int returnedTransactionId;

    public int getReturnedTransactionId() {
        return returnedTransactionId;
    }

    //сумма возвращаемой бонусной операции
    private BigDecimal bonusReturned;

    public BigDecimal getBonusReturned() {
        return bonusReturned;
    }

    //идентификатор возвращаемой бонусной операции
    private int bonusReturnTransactionId;

    public int getBonusReturnTransactionId() {
        return bonusReturnTransactionId;
    }
}
