/*
 * A generic base for agent tasks sent to a power device: it passes the device id to AgentTask and
 * lets subclasses fix the result type.
 */
package resto.front.power_device;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentTask;

@DataClass
public class PowerDeviceRegisterTask<TOkResult extends AgentOkResult> extends AgentTask<TOkResult> {
    protected PowerDeviceRegisterTask() {
    }

    public PowerDeviceRegisterTask(Guid deviceId) {
        super(deviceId);
    }
}
