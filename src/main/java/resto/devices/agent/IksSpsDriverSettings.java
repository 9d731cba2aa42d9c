/*
 * Device settings with a port number, baud rate, cashier PIN and optional customer display
 * settings. Equality needs the exact same class and equal shared fields, then compares the three
 * numbers and the display settings, where two nulls count as equal.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;

@DataClass
public class IksSpsDriverSettings extends DeviceSettings {

    int portNumber;
    int baudRate;
    int cashierPin;

    InternalCustomerDisplaySettings customerDisplaySettings;

    protected IksSpsDriverSettings() {
    }

    /**
     * The display settings are not taken here and stay null until assigned.
     */
    public IksSpsDriverSettings(boolean autorun, int portNumber, int baudRate, int cashierPin) {
        super(autorun);
        this.portNumber = portNumber;
        this.baudRate = baudRate;
        this.cashierPin = cashierPin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        IksSpsDriverSettings that = (IksSpsDriverSettings) o;
        return portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                cashierPin == that.cashierPin &&
                Objects.equals(customerDisplaySettings, that.customerDisplaySettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), portNumber, baudRate, cashierPin, customerDisplaySettings);
    }
}
