/*
 * Common base for scale agent tasks. TOkResult fixes the expected success result type, and the
 * constructor passes the target device id on to AgentTask.
 */
package resto.front.scale;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentTask;

@DataClass
public class ScaleRegisterTask<TOkResult extends AgentOkResult> extends AgentTask<TOkResult> {
    protected ScaleRegisterTask() {
    }

    public ScaleRegisterTask(Guid deviceId) {
        super(deviceId);
    }
}
