/*
 * Persisted driver settings that add a font width and nested customer-display settings to
 * DeviceSettings.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;
import resto.db.DefaultNumber;

@DataClass
public class AlposAf01DriverSettings extends DeviceSettings {

    /// Driver settings.
    @DefaultNumber(42)
    private int font0Width;

    InternalCustomerDisplaySettings customerDisplaySettings;

    protected AlposAf01DriverSettings() {
    }

    /**
     * Passes only autorun on; the other fields are not set here.
     */
    public AlposAf01DriverSettings(boolean autorun) {
        super(autorun);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality requires the exact same class and equal DeviceSettings state, and the display
        // settings are compared null-safely.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AlposAf01DriverSettings that = (AlposAf01DriverSettings) o;
        return font0Width == that.font0Width &&
                Objects.equals(customerDisplaySettings, that.customerDisplaySettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), font0Width, customerDisplaySettings);
    }
}
