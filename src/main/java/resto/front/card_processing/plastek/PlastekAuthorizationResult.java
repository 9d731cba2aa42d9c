/*
 * Holds what a Plastek authorization returns: the card balance and an integer authorization id.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;

@DataClass
public class PlastekAuthorizationResult extends PlastekOperationTaskResult {

    private BigDecimal balance;
    private int authId;

    protected PlastekAuthorizationResult() {
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public int getAuthId() {
        return authId;
    }
}
