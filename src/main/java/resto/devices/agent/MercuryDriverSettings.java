/*
 * Device settings with a port number, baud rate, cash number, access key and a drawer options
 * number, all filled by the public constructor along with autorun. Equality needs the exact same
 * class and equal shared fields, then compares the four numbers and the key, two null keys
 * counting as equal.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;

@DataClass
public class MercuryDriverSettings extends DeviceSettings {
    int portNumber;
    int baudRate;
    int cashNumber;
    String accessKey;

    int drawerOptions;

    protected MercuryDriverSettings() {
    }

    /**
     * Arguments map one to one onto fields in order; the four int parameters cannot be told apart
     * by type.
     */
    public MercuryDriverSettings(boolean autorun, int portNumber, int baudRate, int cashNumber, String accessKey, int drawerOptions) {
        super(autorun);
        this.portNumber = portNumber;
        this.baudRate = baudRate;
        this.cashNumber = cashNumber;
        this.accessKey = accessKey;
        this.drawerOptions = drawerOptions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        MercuryDriverSettings that = (MercuryDriverSettings) o;
        return portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                cashNumber == that.cashNumber &&
                drawerOptions == that.drawerOptions &&
                Objects.equals(accessKey, that.accessKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), portNumber, baudRate, cashNumber, accessKey, drawerOptions);
    }
}
