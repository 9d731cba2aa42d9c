package resto.devices;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.caller.Arg;
import resto.config.Table;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.front.power_device.PowerDeviceChannelStateResult;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PowerDevice extends AgentDevice<PowerDeviceDriver> {

    /**
     * The device is persisted right away with save(). The map argument is named "channelTableMap"
     * but fills tableChannelMap: the keys are tables and the values are channel numbers.
     */
    public PowerDevice(@Arg("agentId") Guid agentId,
                       @Arg("deviceId") Guid deviceId,
                       @Arg("driver") PowerDeviceDriver driver,
                       @Arg(value = "friendlyName", req = false) String friendlyName,
                       @Arg("channelTableMap") Map<Table, Integer> tableChannelMap) {
        super(agentId, deviceId, driver, friendlyName);
        this.tableChannelMap = tableChannelMap;
        save();
    }

    /**
     * Stores the passed map itself and persists it with update(). Later changes to that map bypass
     * update().
     */
    public void setChannelTableMap(Map<Table, Integer> tableChannelMap) {
        this.tableChannelMap = tableChannelMap;
        update();
    }

    public Map<Table, Integer> getChannelTableMap() {
        return tableChannelMap;
    }

    /**
     * Passes this device so the driver can address the task by device id and route it to this
     * device's agent.
     */
    public void setChannelState(int channel, boolean enable, Callback<? super PowerDeviceChannelStateResult> callback) {
        getDriver().setChannelState(channel, enable, callback, this);
    }

    /**
     * A test is an ordinary channel switch plus a debug line. A Callback<AgentOkResult> is
     * accepted because PowerDeviceChannelStateResult extends AgentOkResult.
     */
    public void executeDeviceTest(int channel, boolean enable,
            Callback<AgentOkResult> callback) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Test power device, channel %s set to %s", channel, enable ? "On" : "Off"));
        }
        this.setChannelState(channel, enable, callback);
    }


    protected PowerDevice() {}

    @NotNull
    @Updatable
    private Map<Table, Integer> tableChannelMap = new HashMap<Table, Integer>();

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public String getDeviceName() {
        return "PowerDevice";
    }

    /**
     * Only marks the device deleted. Unlike PrinterDevice, it clears no bindings first.
     */
    @Override
    public void detachAndMarkDeleted() {
        markDeleted();
    }
}
