/*
 * Holds a serial port number and baud rate on top of the shared device settings, and compares and
 * hashes them together with the inherited fields, so two objects match only when both the shared
 * part and these two numbers are equal.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;

/**
 * settings for the EmpirijaDriver
 */
@DataClass
public class EmpirijaDriverSettings extends DeviceSettings {

    int portNumber;
    int baudRate;

    protected EmpirijaDriverSettings() {
    }

    public EmpirijaDriverSettings(boolean autorun, int portNumber, int baudRate) {
        super(autorun);
        this.portNumber = portNumber;
        this.baudRate = baudRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        EmpirijaDriverSettings that = (EmpirijaDriverSettings) o;
        return portNumber == that.portNumber &&
                baudRate == that.baudRate;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), portNumber, baudRate);
    }
}
