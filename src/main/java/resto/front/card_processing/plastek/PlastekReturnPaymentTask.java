/*
 * Request to refund an earlier operation on a card. It carries the card object, the refund sum and
 * the id of the operation being refunded, and its reply type is PlastekReturnPaymentResult.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekReturnPaymentTask extends PlastekTask<PlastekReturnPaymentResult> {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PlastekReturnPaymentTask() {
    }

    public PlastekReturnPaymentTask(Guid deviceId, PlastekTerminalSettings terminalSettings,
                                    PlastekCard card,
                                    BigDecimal sum,
                                    int returnedTransactionId) {
        // returnedTransactionId is a primitive int, so it cannot be null, and any value, including
        // 0, is stored without a check.
        super(deviceId, terminalSettings);
        this.card = card;
        this.sum = sum;
        this.returnedTransactionId = returnedTransactionId;
    }

    // карта
    private PlastekCard card;

    public PlastekCard getCard() {
        return card;
    }

    // сумма отмены
    private BigDecimal sum;

    public BigDecimal getSum() {
        return sum;
    }

    // идентификатор отменяемой операции
    private int returnedTransactionId;

    public int getReturnedTransactionId() {
        return returnedTransactionId;
    }
}
