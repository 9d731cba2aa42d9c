/*
 * Settings for a power-device driver: a port number, a baud rate and a parity value, all integers,
 * with equality and hashing over these three plus the inherited state.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;

@DataClass
public class PowerDeviceDriverSettings extends DeviceSettings {

    int portNumber;

    int baudRate;

    /**
     * Stored as a plain integer, so the field itself does not limit which values are allowed.
     */
    int parity;

    /**
     * This is the only constructor, so all three fields start at 0 until they are set.
     */
    protected PowerDeviceDriverSettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) return false;
        PowerDeviceDriverSettings that = (PowerDeviceDriverSettings) o;
        return portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                parity == that.parity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), portNumber, baudRate, parity);
    }
}
