/*
 * Settings for a driver that writes to a port or a named printer. They include the port type,
 * number and speed, flow control, address, wait times, font, spooler options and optional page
 * settings. The only constructor takes no arguments, so every field starts at its Java default and
 * must be filled in afterwards. Equality compares all fifteen own fields plus the inherited state.
 */
package resto.devices.agent;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.front.print.SerialPortFlowControl;

@DataClass
public class PortWriterDriverSettings extends DeviceSettings {

    /**
     * The port type is a free string, while flow control is an enum.
     */
    String portType;
    int portNumber;
    int baudRate;
    SerialPortFlowControl flowControl;
    String addr;
    String printerName;
    int waitPriorSend;
    int waitWhileSend;
    @DefaultString("")
    String fontFamily;
    @DefaultNumber(12)
    int  fontSize;
    @DefaultBool(false)
    boolean fontBold;
    @DefaultBool(false)
    boolean spoolerEnabled;
    @DefaultNumber(10)
    int    spoolerPingInterval;
    @DefaultNumber(600)
    int    spoolerTaskExpiryDuration;
    /**
     * Null means no page settings. Equality treats two nulls as equal and otherwise compares
     * PrinterPageSettings field by field through its own equals.
     */
    @DefaultNull
    @Nullable
    PrinterPageSettings pageSettings;

    /**
     * This is the only constructor. A new instance has null strings, null flowControl and
     * pageSettings, zero numbers and false flags, regardless of the storage defaults in the
     * annotations.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected PortWriterDriverSettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) return false;
        PortWriterDriverSettings that = (PortWriterDriverSettings) o;
        // The primitive fields are checked before the object fields, so most mismatches are found
        // without calling equals on strings or page settings.
        return portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                waitPriorSend == that.waitPriorSend &&
                waitWhileSend == that.waitWhileSend &&
                fontSize == that.fontSize &&
                fontBold == that.fontBold &&
                spoolerEnabled == that.spoolerEnabled &&
                spoolerPingInterval == that.spoolerPingInterval &&
                spoolerTaskExpiryDuration == that.spoolerTaskExpiryDuration &&
                Objects.equals(portType, that.portType) &&
                flowControl == that.flowControl &&
                Objects.equals(addr, that.addr) &&
                Objects.equals(printerName, that.printerName) &&
                Objects.equals(fontFamily, that.fontFamily) &&
                Objects.equals(pageSettings, that.pageSettings);
    }

    @Override
    public int hashCode() {
        // Lists the same fifteen fields that equals compares, keeping equal objects' hashes
        // identical.
        return Objects.hash(super.hashCode(), portType, portNumber, baudRate, flowControl, addr, printerName, waitPriorSend, waitWhileSend, fontFamily, fontSize, fontBold, spoolerEnabled, spoolerPingInterval, spoolerTaskExpiryDuration, pageSettings);
    }
}
