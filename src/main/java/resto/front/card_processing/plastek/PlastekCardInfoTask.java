/*
 * Carries the input of a Plastek card info query, the card alone, for one device; its reply type
 * is PlastekCardInfoResult.
 */
package resto.front.card_processing.plastek;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekCardInfoTask extends PlastekTask<PlastekCardInfoResult> {

    private PlastekCard card;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PlastekCardInfoTask() {
    }

    public PlastekCardInfoTask(Guid deviceId, PlastekTerminalSettings terminalSettings, PlastekCard card) {
        super(deviceId, terminalSettings);
        this.card = card;
    }

    public PlastekCard getCard() {
        return card;
    }
}
