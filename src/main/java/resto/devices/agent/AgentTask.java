/*
 * Agent message type for tasks; the device Guid is passed on to AgentMessage's constructor.
 */
package resto.devices.agent;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class AgentTask<TOkResult extends AgentOkResult> extends AgentMessage<TOkResult> {

    protected AgentTask() {
    }

    protected AgentTask(Guid deviceId) {
        super(deviceId);
    }
}
