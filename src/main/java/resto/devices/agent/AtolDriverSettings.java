/*
 * Driver settings holding connection values, a model number, an OFD protocol version, access-key
 * options and two printing flags, all compared by value.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.front.print.ConnectionInterface;

@DataClass
public class AtolDriverSettings extends DeviceSettings {

    /// Driver settings.
    ConnectionInterface connectionInterface;
    int portNumber;
    int baudRate;
    String hostAddress;
    int hostPort;
    @DefaultNumber(52)
    int uModel;
    String ofdProtocolVersion;
    /**
     * The Java initializers give accessKey "0", useAccessKey true and both print flags false,
     * matching the annotation values, whichever constructor builds the object.
     */
    @DefaultString("0")
    String accessKey = "0";
    @DefaultBool(true)
    boolean useAccessKey = true;
    @DefaultBool(false)
    boolean printFooter = false;
    @DefaultBool(false)
    boolean cutNonFiscal = false;

    protected AtolDriverSettings() {
    }

    /**
     * Sets only autorun and the connection values; uModel, ofdProtocolVersion, the access key and
     * the flags keep their initial values.
     */
    public AtolDriverSettings(boolean autorun, ConnectionInterface connectionInterface, String hostAddress, int hostPort,
                              int portNumber, int baudRate) {
        super(autorun);
        this.connectionInterface = connectionInterface;
        this.hostAddress = hostAddress;
        this.hostPort = hostPort;
        this.portNumber = portNumber;
        this.baudRate = baudRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AtolDriverSettings that = (AtolDriverSettings) o;
        // Every field takes part: primitives and connectionInterface are compared with ==, strings
        // null-safely. Two instances that differ only in accessKey, "0" against "1", are not
        // equal.
        return portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                hostPort == that.hostPort &&
                uModel == that.uModel &&
                useAccessKey == that.useAccessKey &&
                printFooter == that.printFooter &&
                cutNonFiscal == that.cutNonFiscal &&
                connectionInterface == that.connectionInterface &&
                Objects.equals(hostAddress, that.hostAddress) &&
                Objects.equals(ofdProtocolVersion, that.ofdProtocolVersion) &&
                Objects.equals(accessKey, that.accessKey);
    }

    @Override
    public int hashCode() {
        // Uses the same set of fields as equals, so equal settings hash alike.
        return Objects.hash(super.hashCode(), connectionInterface, portNumber, baudRate, hostAddress, hostPort,
                uModel, ofdProtocolVersion, accessKey, useAccessKey, printFooter, cutNonFiscal);
    }
}
