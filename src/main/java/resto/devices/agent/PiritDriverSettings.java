/*
 * Settings for the Pirit driver: the inherited run status plus a COM port number and a baud rate.
 * Two instances are equal only when they have the same concrete class, the inherited state
 * matches, and both integers match.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;

@DataClass
public class PiritDriverSettings extends DeviceSettings {

    /** Номер COM-порта для подключения Pirit. */
    int portNumber;

    /** Скорость обмена данными в бит/с. <b>COM-порт должен использовать 8 N 1. */
    int baudRate;

    protected PiritDriverSettings() {
    }

    /**
     * Both values are stored as given, with no range check. A port of 0 or a negative baud rate is
     * accepted here.
     */
    public PiritDriverSettings(boolean runStatus, int portNumber, int baudRate) {
        super(runStatus);
        this.portNumber = portNumber;
        this.baudRate = baudRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Inherited fields are compared first, and the comparison stops there on a mismatch.
        if (!super.equals(o)) return false;
        PiritDriverSettings that = (PiritDriverSettings) o;
        return portNumber == that.portNumber &&
                baudRate == that.baudRate;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), portNumber, baudRate);
    }
}
