/*
 * Device settings with a port number, baud rate, timeout, access key, cash number and two cash
 * drawer ports. Equality and hashing use all seven fields plus the shared ones, and need the exact
 * same class.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;

@DataClass
public class Mercury130DriverSettings extends DeviceSettings {

    int portNumber;
    int baudRate;
    int timeOut;
    String accessKey;
    int cashNumber, cashDrawerCRPort, cashDrawerCOMPort;

    protected Mercury130DriverSettings() {
    }

    /**
     * The three trailing ints go, in order, to cashNumber, cashDrawerCRPort and cashDrawerCOMPort;
     * since all of them are int, swapped arguments still compile but store values in other fields
     * than meant.
     */
    public Mercury130DriverSettings(boolean autorun, int portNumber, int baudRate, int timeOut, String accessKey, int cashNumber, int cdCRPort, int cdCOMPort) {
        super(autorun);
        this.portNumber = portNumber;
        this.baudRate = baudRate;
        this.timeOut = timeOut;
        this.accessKey = accessKey;
        this.cashNumber = cashNumber;
        this.cashDrawerCRPort = cdCRPort;
        this.cashDrawerCOMPort = cdCOMPort;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Mercury130DriverSettings that = (Mercury130DriverSettings) o;
        return portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                timeOut == that.timeOut &&
                cashNumber == that.cashNumber &&
                cashDrawerCRPort == that.cashDrawerCRPort &&
                cashDrawerCOMPort == that.cashDrawerCOMPort &&
                Objects.equals(accessKey, that.accessKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), portNumber, baudRate, timeOut, accessKey, cashNumber, cashDrawerCRPort, cashDrawerCOMPort);
    }
}
