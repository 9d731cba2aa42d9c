/*
 * Settings for the Prim FR driver: the inherited run status plus a COM port number and a baud
 * rate. Equality needs the same concrete class, matching inherited state and equal integers, and
 * hashCode mixes in the same values.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;

@DataClass
public class PrimFRDriverSettings extends DeviceSettings {

    /** Номер COM-порта для подключения Прим ФР. */
    int portNumber;

    /** Скорость обмена данными в бит/с. <b>COM-порт должен использовать 8 N 1. */
    int baudRate;

    protected PrimFRDriverSettings() {
    }

    /**
     * The run status goes to the base class, and port and baud are kept unchecked.
     */
    public PrimFRDriverSettings(boolean runStatus, int portNumber, int baudRate) {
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
        // Since the subclass check uses getClass(), a subclass with identical values is still not
        // equal.
        if (!super.equals(o)) return false;
        PrimFRDriverSettings that = (PrimFRDriverSettings) o;
        return portNumber == that.portNumber &&
                baudRate == that.baudRate;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), portNumber, baudRate);
    }
}
