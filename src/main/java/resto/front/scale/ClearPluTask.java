/*
 * Agent task that tells a scale device to clear its PLU data; it is answered with a plain device
 * result.
 */
package resto.front.scale;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class ClearPluTask extends ScaleRegisterTask<AgentOkDeviceResult> {
    protected ClearPluTask() {
        super();
    }

    public ClearPluTask(Guid deviceId) {
        super(deviceId);
    }
}
