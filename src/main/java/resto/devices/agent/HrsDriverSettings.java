/*
 * Deprecated settings for a driver reached over a host address and port, with a font width, a code
 * page and optional customer display settings. Equality and hashing cover all five of these fields
 * together with the shared ones, and need the exact same class.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;
import resto.db.DefaultString;

@DataClass
@Deprecated
public class HrsDriverSettings extends DeviceSettings {

    private int font0Width;

    String hostAddress;
    int hostPort;
    @DefaultString("")
    private String codePage;

    InternalCustomerDisplaySettings customerDisplaySettings;

    protected HrsDriverSettings() {
    }

    /** will not configure font0Width; portNumber and baudRate are ignored */
    public HrsDriverSettings(boolean autorun, String hostAddress, int hostPort, int portNumber, int baudRate) {
        // Only the host address and port are set here; codePage and customerDisplaySettings stay
        // null, and customerDisplaySettings is compared through its own equals.
        super(autorun);
        this.hostAddress = hostAddress;
        this.hostPort = hostPort;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        HrsDriverSettings that = (HrsDriverSettings) o;
        return font0Width == that.font0Width && hostPort == that.hostPort && Objects.equals(hostAddress, that.hostAddress) && Objects.equals(codePage, that.codePage) && Objects.equals(customerDisplaySettings, that.customerDisplaySettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), font0Width, hostAddress, hostPort, codePage, customerDisplaySettings);
    }
}
