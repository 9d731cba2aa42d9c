/*
 * Adapts a Plastek terminal reply to the generic agent callback. On success it first stamps the
 * operation time and transaction id onto the card transaction, then runs the optional NDS step,
 * and only then forwards the result. On failure it forwards the error and leaves the transaction
 * unchanged. A null NDS step or null wrapped callback is simply skipped.
 */
package resto.front.card_processing.plastek;

import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.Callback;

class PlastekPaymentItemCallback implements Callback<PlastekOperationTaskResult> {

    private final PlastekCardTransaction transaction;
    private final Callback<AgentOkDeviceResult> callback;

    private Runnable ndsProcessor;

    public PlastekPaymentItemCallback(PlastekCardTransaction transaction, Callback<AgentOkDeviceResult> callback) {
        this.transaction = transaction;
        this.callback = callback;
    }

    @Override
    public void completed(PlastekOperationTaskResult result) {
        transaction.completed(result.getOperationTime(), result.getTransactionId());
        if (ndsProcessor != null) {
            ndsProcessor.run();
        }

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

    public Runnable getNdsProcessor() {
        return ndsProcessor;
    }

    public void setNdsProcessor(Runnable ndsProcessor) {
        this.ndsProcessor = ndsProcessor;
    }
}
