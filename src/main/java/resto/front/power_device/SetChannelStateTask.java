/*
 * An agent task that asks a power device to switch one channel on or off, with its result typed as
 * PowerDeviceChannelStateResult.
 */
package resto.front.power_device;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class SetChannelStateTask extends PowerDeviceRegisterTask<PowerDeviceChannelStateResult> {
    private int channel;
    private boolean state;

    protected SetChannelStateTask() {
    }

    /**
     * The enable flag is stored as state, and channel is not range-checked here.
     */
    public SetChannelStateTask(Guid deviceId, int channel, boolean enable) {
        super(deviceId);
        this.channel = channel;
        this.state = enable;
    }

    public int getChannel() {
        return channel;
    }

    public boolean getState() {
        return state;
    }
}
