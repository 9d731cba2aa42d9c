/*
 * Abstract base for printers that take raw text written to a port. It holds a configurable code
 * page, reports its agent model and says logos cannot be printed.
 */
package resto.front.print;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import resto.db.DataClass;
import resto.db.DefaultString;

@DataClass
abstract class PortWriterDriver extends PrinterDriver {
    @DefaultString("cp866")
    private String codePage;
    
    /**
     * PortWriterDriverTask falls back to this charset for its Base64 encoding.
     */
    public final static String BASE64_CHARSET = "cp866";

    protected PortWriterDriver() {
    }

    @Override
    public String getAgentModel() {
        return "PortWriterDriver";
    }
    
    public String getCodePage() {
        return codePage;
    }
    
    /**
     * Uses the first run of digits in the code page name, so "cp866" gives 866. A name without
     * digits gives -1.
     */
    public int getCodePageId() {
        Matcher m = Pattern.compile("\\d+", Pattern.CASE_INSENSITIVE).matcher(codePage);
        if (m.find()) {
            String strCodepage = m.group();
            return Integer.parseInt(strCodepage);            
        }
        return -1;
    }
    
    @Override
    public boolean canPrintLogo() {
        return false;
    }
}
