/*
 * Agent task that carries one recorded PulsarOperationData to a device and expects a plain
 * AgentOkDeviceResult on success.
 */
package resto.front.card_processing.pulsar;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class PulsarUploadOperationTask extends PulsarTask<AgentOkDeviceResult> {

    private PulsarOperationData operationData;

    protected PulsarUploadOperationTask() {
    }

    public PulsarUploadOperationTask(Guid deviceId, PulsarOperationData operationData) {
        super(deviceId);
        this.operationData = operationData;
    }

    public PulsarOperationData getOperationData() {
        return operationData;
    }
}
