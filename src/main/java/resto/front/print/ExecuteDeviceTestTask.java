/*
 * An agent task with an AgentOkResult result. It carries which DeviceTestKind to run for the
 * device id handed to the AgentTask constructor.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentTask;

@DataClass
public class ExecuteDeviceTestTask extends AgentTask<AgentOkResult> {

    private DeviceTestKind testKind;

    /**
     * Leaves testKind null; only the public constructor sets it.
     */
    protected ExecuteDeviceTestTask() {
    }

    public ExecuteDeviceTestTask(Guid deviceId, DeviceTestKind testKind) {
        super(deviceId);
        this.testKind = testKind;
    }

    public DeviceTestKind getTestKind() {
        return testKind;
    }

}
