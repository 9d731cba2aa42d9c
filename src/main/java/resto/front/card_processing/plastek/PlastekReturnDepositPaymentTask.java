/*
 * Request to refund a sum against an earlier operation identified by returnedTransactionId, with
 * the card given only by its number string. It has the same reply type as
 * PlastekReturnPaymentTask, which is PlastekReturnPaymentResult.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekReturnDepositPaymentTask extends PlastekTask<PlastekReturnPaymentResult> {

    /**
     * Unlike the sibling tasks, this no-argument constructor carries no ConstructorWithoutArgs
     * annotation.
     */
    protected PlastekReturnDepositPaymentTask() {
    }

    public PlastekReturnDepositPaymentTask(Guid deviceId, PlastekTerminalSettings terminalSettings,
                                           String cardNumber,
                                           BigDecimal sum,
                                           int returnedTransactionId) {
        super(deviceId, terminalSettings);
        this.cardNumber = cardNumber;
        this.sum = sum;
        this.returnedTransactionId = returnedTransactionId;
    }

    // номер отменяемой карты
    private String cardNumber;

    public String getCardNumber() {
        return cardNumber;
    }

    // сумма возврата
    private BigDecimal sum;

    public BigDecimal getSum() {
        return sum;
    }

    // идентификатор возвращаемой операции
    private int returnedTransactionId;

    public int getReturnedTransactionId() {
        return returnedTransactionId;
    }
}
