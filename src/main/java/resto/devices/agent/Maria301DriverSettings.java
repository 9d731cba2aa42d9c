/*
 * Device settings with a port number, baud rate and access key, all set by the public constructor
 * together with autorun. Two objects match only when they are of the exact same class with equal
 * shared fields, equal numbers and equal keys, two null keys counting as equal.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;

@DataClass
public class Maria301DriverSettings extends DeviceSettings {

    int portNumber;
    int baudRate;
    String accessKey;

    protected Maria301DriverSettings() {
    }

    public Maria301DriverSettings(boolean autorun, int portNumber, int baudRate, String accessKey) {
        super(autorun);
        this.portNumber = portNumber;
        this.baudRate = baudRate;
        this.accessKey = accessKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Maria301DriverSettings that = (Maria301DriverSettings) o;
        return portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                Objects.equals(accessKey, that.accessKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), portNumber, baudRate, accessKey);
    }
}
