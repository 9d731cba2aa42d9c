/*
 * Describes a request to top up one card by a given amount on the device named by deviceId, with
 * the given terminal settings. Its reply type is PlastekPayInResult.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekPayInTask extends PlastekTask<PlastekPayInResult> {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PlastekPayInTask() {
    }

    public PlastekPayInTask(Guid deviceId, PlastekTerminalSettings terminalSettings,
                            PlastekCard card,
                            BigDecimal sum) {
        // The device id and settings go to PlastekTask, while card and sum are stored as passed,
        // with no null or sign check.
        super(deviceId, terminalSettings);
        this.card = card;
        this.sum = sum;
    }

    // карта
    private PlastekCard card;

    public PlastekCard getCard() {
        return card;
    }

    // пополняемая сумма
    private BigDecimal sum;

    public BigDecimal getSum() {
        return sum;
    }
}
