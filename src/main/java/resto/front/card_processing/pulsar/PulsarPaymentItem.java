/*
 * Card payment item that runs payments and reversals through the Pulsar driver bound to the
 * current terminal's group. Both operations get the terminal from the session, look up the driver
 * through PulsarMapping, and wrap the caller's callback in PulsarPaymentItemCallback, which stores
 * the returned operation data on a transaction and turns a non-success status into a failure.
 */
package resto.front.card_processing.pulsar;

import java.math.BigDecimal;

import resto.caller.Arg;
import resto.caller.TerminalSessionImpl;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.Terminal;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.Callback;
import resto.front.card.AuthCardInfo;
import resto.front.card_processing.CardPaymentItem;
import resto.front.card_processing.Cheque;

@DataClass
public class PulsarPaymentItem extends CardPaymentItem<PulsarCardTransaction> {

    protected PulsarPaymentItem() {
    }

    public PulsarPaymentItem(Guid guid) {
        super(guid);
    }

    protected PulsarPaymentItem(@Arg("id") Guid id, @Arg("typeId") Guid typeId, @Arg("amount") BigDecimal amount,
                                @Arg(value = "cardInfo", req = false) AuthCardInfo cardInfo) {
        super(id, typeId, amount, cardInfo);
    }

    @Override
    protected Cheque performTransaction(Callback<AgentOkDeviceResult> callback) {
        Terminal terminal = TerminalSessionImpl.get().getTerminal();
        PulsarDriver driver = PulsarMapping.getInstance().getDriver(terminal.getActualGroup());
        // The result is stored on this item's own transaction.
        return driver.payOut(terminal, getAmount(), new PulsarPaymentItemCallback(getTransaction(), callback));
    }

    /**
     * Voids the operation stored on this item's transaction, but the result is recorded on
     * stornoTransaction, so the original transaction keeps its operation data.
     */
    protected Cheque performStorningTransaction(final PulsarCardTransaction stornoTransaction, Callback<AgentOkDeviceResult> callback) {
        Terminal terminal = TerminalSessionImpl.get().getTerminal();
        PulsarDriver driver = PulsarMapping.getInstance().getDriver(terminal.getActualGroup());
        return driver.voidOperation(terminal, getTransaction().getOperationData(), new PulsarPaymentItemCallback(stornoTransaction, callback));
    }

    /**
     * Adapter from the driver's PulsarOperationResult to the generic callback; the outer callback
     * may be null, in which case outcomes are only recorded.
     */
    private class PulsarPaymentItemCallback implements Callback<PulsarOperationResult> {

        private final PulsarCardTransaction transaction;
        private final Callback<AgentOkDeviceResult> callback;

        public PulsarPaymentItemCallback(PulsarCardTransaction transaction, Callback<AgentOkDeviceResult> callback) {
            this.transaction = transaction;
            this.callback = callback;
        }

        @Override
        public void completed(PulsarOperationResult result) {
            // Stored before the status check, so the transaction keeps the terminal's data even
            // when the operation failed.
            transaction.setOperationData(result.getOperationData());
            // 1 - operation succeeded
            if (result.getOperationData().getStatus() == 1) {
                if (callback != null) callback.completed(result);
            } else {
                // A non-success status becomes a failure whose message is the terminal's text
                // response, passed through the same path as a transport failure.
                failed(new AgentErrorResult(result.getOperationData().getTextResponse()));
            }
        }

        @Override
        public void failed(AgentErrorResult result) {
            if (callback != null) callback.failed(result);
        }
    }
}
