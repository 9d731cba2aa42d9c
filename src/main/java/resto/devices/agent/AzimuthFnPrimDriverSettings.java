/*
 * Driver settings with a port number, a baud rate, a taxation system, a font width and an OFD
 * protocol version.
 */
package resto.devices.agent;

import java.util.Objects;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.front.print.TaxationSystem;

@DataClass
public class AzimuthFnPrimDriverSettings extends DeviceSettings {

    /// Driver settings.
    private int portNumber;
    private int baudRate;
    /**
     * Starts as COMMON and is annotated non-null for both Hibernate Validator and JetBrains
     * tooling.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private TaxationSystem taxationSystem = TaxationSystem.COMMON;
    @DefaultNumber(40)
    private int font0Width;
    String ofdProtocolVersion;

    protected AzimuthFnPrimDriverSettings() {
    }

    /**
     * Sets only autorun and the two port values; the taxation system stays COMMON.
     */
    public AzimuthFnPrimDriverSettings(boolean autorun, int portNumber, int baudRate) {
        super(autorun);
        this.portNumber = portNumber;
        this.baudRate = baudRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AzimuthFnPrimDriverSettings that = (AzimuthFnPrimDriverSettings) o;
        // taxationSystem is compared by reference and ofdProtocolVersion null-safely. hashCode
        // lists the same fields in a different order, which covers the same set.
        return portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                font0Width == that.font0Width &&
                taxationSystem == that.taxationSystem &&
                Objects.equals(ofdProtocolVersion, that.ofdProtocolVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), portNumber, baudRate, taxationSystem, font0Width, ofdProtocolVersion);
    }
}
