/*
 * Abstract base for printer drivers. Subclasses supply per-font line widths and barcode and logo
 * support, and count as agent drivers unless they override isAgentDriver.
 */
package resto.front.print;

import java.util.regex.Pattern;

import resto.db.DataClass;
import resto.devices.AgentDriver;

@DataClass
public abstract class PrinterDriver implements AgentDriver {

    public abstract int getFont0Width();
    public abstract int getFont1Width();
    public abstract int getFont2Width();

    /**
     * Matches <b>, </b>, <f0>, <f1> and <f2>; plain-text drivers strip these with replaceAll.
     */
    public static final Pattern REPLACE_TAGS_PATTERN = Pattern.compile("(</?b>)|(<f0>)|(<f1>)|(<f2>)");

    public abstract boolean canPrintBarCode();

    public abstract boolean canPrintLogo();

    public boolean isAgentDriver() {
        return true;
    }
}
