/*
 * Describes a request to unlock one card: it adds the card to the device id and terminal settings
 * that the PlastekTask base holds, and expects a PlastekUnlockCardResult.
 */
package resto.front.card_processing.plastek;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekUnlockCardTask extends PlastekTask<PlastekUnlockCardResult> {
    private PlastekCard card;

    /**
     * This constructor leaves card null, and only the three-argument constructor sets it.
     */
    @ConstructorWithoutArgs(publicInSharp=true)
    protected PlastekUnlockCardTask() {}

    public PlastekUnlockCardTask(Guid deviceId, PlastekTerminalSettings terminalSettings, PlastekCard card) {
        super(deviceId, terminalSettings);
        this.card = card;
    }

    public PlastekCard getCard() {
        return card;
    }
}
