/*
 * Carries the input of a Plastek bonus activation, a card and a sum, bound to a device and its
 * terminal settings; the generic parameter ties the task to PlastekActivateBonusResult as its
 * reply.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekActivateBonusTask extends PlastekTask<PlastekActivateBonusResult> {

    private PlastekCard card;
    private BigDecimal sum;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PlastekActivateBonusTask() {
    }

    public PlastekActivateBonusTask(Guid deviceId, PlastekTerminalSettings terminalSettings,
                                    PlastekCard card, BigDecimal sum) {
        // Device id and terminal settings are kept by the base task.
        super(deviceId, terminalSettings);
        this.card = card;
        this.sum = sum;
    }

    public PlastekCard getCard() {
        return card;
    }

    public BigDecimal getSum() {
        return sum;
    }
}
