/*
 * Driver settings with a font width, a font attribute and nested customer-display settings,
 * compared by value.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNumber;

@DataClass
public class BrioFisFm32DriverSettings extends DeviceSettings {

    /// Driver settings.
    private int font0Width;
    /**
     * Only font0Attribute carries a DefaultNumber annotation here, with 65; font0Width has none.
     */
    @DefaultNumber(65)
    int font0Attribute;

    InternalCustomerDisplaySettings customerDisplaySettings;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected BrioFisFm32DriverSettings() {
    }

    /**
     * Passes only autorun on; the font fields and the display settings are not set here.
     */
    public BrioFisFm32DriverSettings(boolean autorun) {
        super(autorun);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        BrioFisFm32DriverSettings that = (BrioFisFm32DriverSettings) o;
        // Both integers are compared by value and the display settings null-safely.
        return font0Width == that.font0Width &&
                font0Attribute == that.font0Attribute &&
                Objects.equals(customerDisplaySettings, that.customerDisplaySettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), font0Width, font0Attribute, customerDisplaySettings);
    }
}
