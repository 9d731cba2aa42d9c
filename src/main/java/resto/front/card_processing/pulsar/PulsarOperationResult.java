/*
 * Successful agent device result that carries the PulsarOperationData returned by the terminal for
 * one operation.
 */
package resto.front.card_processing.pulsar;

import resto.db.DataClass;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class PulsarOperationResult extends AgentOkDeviceResult {

    private PulsarOperationData operationData;

    protected PulsarOperationResult() {
    }

    public PulsarOperationData getOperationData() {
        return operationData;
    }
}
