/*
 * Generic base for Pulsar agent tasks bound to a device id, with the type parameter fixing the
 * success result type, for example PulsarOperationResult for pay-outs and plain
 * AgentOkDeviceResult for test and upload tasks.
 */
package resto.front.card_processing.pulsar;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.AgentTask;

@DataClass
public class PulsarTask<TOkResult extends AgentOkDeviceResult>
        extends AgentTask<TOkResult> {

    protected PulsarTask() {
    }

    public PulsarTask(Guid deviceId) {
        super(deviceId);
    }
}
