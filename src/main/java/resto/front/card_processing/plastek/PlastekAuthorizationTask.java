/*
 * Carries the input of a Plastek authorization: a card number given as a string, not a card
 * object, plus a sum and an added sum, for one device.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekAuthorizationTask extends PlastekTask<PlastekAuthorizationResult> {

    private String cardNumber;
    private BigDecimal sum;
    /**
     * Kept next to sum and passed as is; this class does not combine the two.
     */
    private BigDecimal sumAdd;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PlastekAuthorizationTask() {
    }

    public PlastekAuthorizationTask(Guid deviceId, PlastekTerminalSettings terminalSettings,
                                    String cardNumber, BigDecimal sum, BigDecimal sumAdd) {
        super(deviceId, terminalSettings);
        this.cardNumber = cardNumber;
        this.sum = sum;
        this.sumAdd = sumAdd;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public BigDecimal getSumAdd() {
        return sumAdd;
    }
}
