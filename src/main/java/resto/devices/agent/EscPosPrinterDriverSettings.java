/*
 * Adds pulse and print command settings to the port writer settings; the pulse port is annotated
 * with a default of 0, the five command strings with empty defaults, and none of them has an
 * accessor in this class.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.DefaultString;

@DataClass
public class EscPosPrinterDriverSettings extends PortWriterDriverSettings {
    @DefaultNumber(0)
    private int pulsePort;
    @DefaultString("")
    private String pulseCommand;
    @DefaultString("")
    private String printTextCommand;
    @DefaultString("")
    private String logoCommand;
    @DefaultString("")
    private String qrCodeCommand;
    @DefaultString("")
    private String barcodeCommand;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected EscPosPrinterDriverSettings() {}
}
