/*
 * Describes a request to pay a given amount with one card on the device named by deviceId, using
 * the given terminal settings. Its reply type is PlastekPayOutResult.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekPayOutTask extends PlastekTask<PlastekPayOutResult> {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PlastekPayOutTask() {
    }

    public PlastekPayOutTask(Guid deviceId, PlastekTerminalSettings terminalSettings,
                             PlastekCard card,
                             BigDecimal sum) {
        // card and sum are kept exactly as passed, with no null or range check.
        super(deviceId, terminalSettings);
        this.card = card;
        this.sum = sum;
    }

    // карта
    private PlastekCard card;

    public PlastekCard getCard() {
        return card;
    }

    // оплачиваемая сумма
    private BigDecimal sum;

    public BigDecimal getSum() {
        return sum;
    }

}
