/*
 * Describes a request to void an authorization, given by a card number string and an integer
 * authorization id, on the device and terminal held by the PlastekTask base. It expects a
 * PlastekOperationTaskResult in return.
 */
package resto.front.card_processing.plastek;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekVoidAuthorizationTask extends PlastekTask<PlastekOperationTaskResult> {
    private String cardNumber;
    private int authId;
    
    /**
     * This constructor leaves cardNumber null and authId 0.
     */
    @ConstructorWithoutArgs(publicInSharp=true)
    protected PlastekVoidAuthorizationTask() {}
    
    public PlastekVoidAuthorizationTask(Guid deviceId, PlastekTerminalSettings terminalSettings,
            String cardNumber, int authId) {
        super(deviceId, terminalSettings);
        this.cardNumber = cardNumber;
        this.authId = authId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public int getAuthId() {
        return authId;
    }
}
