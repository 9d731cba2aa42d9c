/*
 * Callback adapter for a payment. On success it records the returned operation time on the
 * HoistCardTransaction, then forwards the result to an optional outer callback; failures are only
 * forwarded. The transaction is updated even when the outer callback is null.
 */
package resto.front.card_processing.hoist;

import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.Callback;

public class HoistItemCallback implements Callback<HoistPaymentResult> {

    private final HoistCardTransaction transaction;
    private final Callback<AgentOkDeviceResult> callback;

    public HoistItemCallback(HoistCardTransaction transaction, Callback<AgentOkDeviceResult> callback) {
        this.transaction = transaction;
        this.callback = callback;
    }

    @Override
    public void completed(HoistPaymentResult result) {
        transaction.completed(result.getHoistOperationTime());
        if (callback != null) {
            callback.completed(result);
        }
    }

    @Override
    public void failed(AgentErrorResult result) {
        if (callback != null) {
            callback.failed(result);
        }

    }
}
