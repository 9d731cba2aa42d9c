/*
 * A cached front-source entity that pairs a device id with a DeviceSettings value and a flag
 * saying whether existing settings are to be overwritten. There is only a public no-arg
 * constructor and no setters. The fields therefore keep their initial null or false values unless
 * they are filled from outside this class. toStringOverride appends all three fields to the
 * superclass text.
 */
package resto.devices.upgrade.v8_5;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.devices.agent.DeviceSettings;

@DataClass
@FrontSourceEntity
public class UpgradeDeviceSettingsContainer extends CachedEntity {
    @NotNull
    private Guid deviceId = null;
    @NotNull
    private DeviceSettings settings = null;
    private boolean isOverwriteExisting = false;

    @ConstructorWithoutArgs
    public UpgradeDeviceSettingsContainer() {
    }

    /**
     * Always returns zero, whatever settings it holds.
     */
    public int getItemsCount() {
        return 0;
    }

    @NotNull
    public Guid getDeviceId() {
        return deviceId;
    }

    @NotNull
    public DeviceSettings getSettings() {
        return settings;
    }

    public boolean getIsOverwriteExisting() {
        return isOverwriteExisting;
    }

    @Override
    protected String toStringOverride() {
        return String.format("%s {deviceId=%s, settings=%s, isOverwriteExisting=%s}", super.toStringOverride(),
                deviceId, settings, isOverwriteExisting);
    }
}
