/*
 * Driver settings holding only a port number and a baud rate, compared by value together with the
 * DeviceSettings state.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;

@DataClass
public class AzimuthPrimDriverSettings extends DeviceSettings {

    /// Driver settings.
    int portNumber;
    int baudRate;

    protected AzimuthPrimDriverSettings() {
    }

    /**
     * Sets both of its own fields, so neither is left at a default.
     */
    public AzimuthPrimDriverSettings(boolean autorun, int portNumber, int baudRate) {
        super(autorun);
        this.portNumber = portNumber;
        this.baudRate = baudRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Requires the exact same class, then equal inherited state, then both integers.
        if (!super.equals(o)) return false;
        AzimuthPrimDriverSettings that = (AzimuthPrimDriverSettings) o;
        return portNumber == that.portNumber &&
                baudRate == that.baudRate;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), portNumber, baudRate);
    }
}
