package resto.devices.agent;

import java.util.List;
import java.util.Objects;

import resto.db.DataClass;
import resto.db.DefaultNull;

/**
 * Settings object for ExternalDeviceDrivers
 * <p>
 * Kind of wrapper for external settings description
 * See {@link ExternalDeviceSetting}
 */
@DataClass
public class ExternalDeviceSettings extends DeviceSettings {

    /**
     * an optional driver field
     */
    @DefaultNull
    String factoryCode;

    /**
     * Additional user information about driver/device
     */
    @DefaultNull
    String description;

    /**
     * Описание настроек драйвера
     */
    @DefaultNull
    List<ExternalDeviceSetting> settings;

    protected ExternalDeviceSettings() {
    }

    /**
     * Compares the setting list in order, so the same settings in a different order are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ExternalDeviceSettings that = (ExternalDeviceSettings) o;
        return java.util.Objects.equals(factoryCode, that.factoryCode) &&
                java.util.Objects.equals(description, that.description) &&
                java.util.Objects.equals(settings, that.settings);
    }

    @Override
    public int hashCode() {
        // The settings list is hashed element by element, matching the list comparison in equals.
        return java.util.Objects.hash(super.hashCode(), factoryCode, description, settings);
    }
}
