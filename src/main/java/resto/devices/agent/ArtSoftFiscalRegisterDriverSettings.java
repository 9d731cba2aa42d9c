/*
 * Driver settings made up of a ConnectionInterface, a port number, a baud rate, a host address and
 * port, a protocol type and nested customer-display settings, all compared by value.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;
import resto.front.print.ConnectionInterface;

@DataClass
public class ArtSoftFiscalRegisterDriverSettings extends DeviceSettings {

    /// Driver settings.
    ConnectionInterface connectionInterface;
    int portNumber;
    int baudRate;
    String hostAddress;
    int hostPort;
    private int protocolType;

    InternalCustomerDisplaySettings customerDisplaySettings;

    protected ArtSoftFiscalRegisterDriverSettings() {
    }

    /**
     * Fills every field except customerDisplaySettings.
     */
    public ArtSoftFiscalRegisterDriverSettings(boolean autorun, ConnectionInterface connectionInterface, int portNumber, int baudRate, String hostAddress, int hostPort, int protocolType) {
        super(autorun);
        this.connectionInterface = connectionInterface;
        this.portNumber = portNumber;
        this.baudRate = baudRate;
        this.hostAddress = hostAddress;
        this.hostPort = hostPort;
        this.protocolType = protocolType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass must match, a subclass such as CheckboxDriverSettings never equals an
        // instance of this class, even when all fields are identical.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ArtSoftFiscalRegisterDriverSettings that = (ArtSoftFiscalRegisterDriverSettings) o;
        // connectionInterface is compared by reference, while the host address and display
        // settings are compared null-safely.
        return portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                hostPort == that.hostPort &&
                protocolType == that.protocolType &&
                connectionInterface == that.connectionInterface &&
                Objects.equals(hostAddress, that.hostAddress) &&
                Objects.equals(customerDisplaySettings, that.customerDisplaySettings);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal settings hash alike.
        return Objects.hash(super.hashCode(), connectionInterface, portNumber, baudRate, hostAddress, hostPort, protocolType, customerDisplaySettings);
    }
}
