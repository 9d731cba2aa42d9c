/*
 * An agent result for a power-device channel operation; its Boolean outcome stays null until
 * setResult is called.
 */
package resto.front.power_device;

import resto.db.DataClass;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class PowerDeviceChannelStateResult extends AgentOkDeviceResult {
    private Boolean result;

    protected PowerDeviceChannelStateResult() {
    }

    public Boolean getResult() {
        return result;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }
}
