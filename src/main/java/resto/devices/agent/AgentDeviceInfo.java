/*
 * Data class that pairs a device Guid with its DeviceSettings, set in the constructor and read
 * through getters.
 */
package resto.devices.agent;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Устройство, о котором сообщает агент: идентификатор и настройки устройства.
 */
@DataClass
public class AgentDeviceInfo {
    @NotNull
    private Guid id;

    @NotNull
    private DeviceSettings settings;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected AgentDeviceInfo() {
        id = null;
        settings = null;
    }

    public AgentDeviceInfo(@NotNull Guid id, @NotNull DeviceSettings settings) {
        this.id = id;
        this.settings = settings;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @NotNull
    public DeviceSettings getSettings() {
        return settings;
    }
}
