/*
 * Describes a request to void an earlier transaction: it pairs the card with the integer id of the
 * transaction to cancel, on the device and terminal held by the PlastekTask base. It expects a
 * PlastekVoidTransactionResult in return.
 */
package resto.front.card_processing.plastek;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekVoidTransactionTask extends PlastekTask<PlastekVoidTransactionResult> {
    private PlastekCard card;
    private int voidedTransactionId;
    
    /**
     * This constructor leaves card null and voidedTransactionId 0.
     */
    @ConstructorWithoutArgs(publicInSharp=true)
    protected PlastekVoidTransactionTask() {}

    public PlastekVoidTransactionTask(Guid deviceId, PlastekTerminalSettings terminalSettings,
            PlastekCard card, int voidedTransactionId) {
        super(deviceId, terminalSettings);
        this.card = card;
        this.voidedTransactionId = voidedTransactionId;
    }

    public PlastekCard getCard() {
        return card;
    }

    public int getVoidedTransactionId() {
        return voidedTransactionId;
    }
}
