/*
 * Port-writer driver with widths of 21, 28 and 42 for fonts 0 to 2, and no barcode printing.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class WindowsPrinterDriver extends PortWriterDriver {

    /**
     * The widths are static fields, so every instance reports the same values.
     */
    private static int font0Width = 21;
    private static int font1Width = 28;
    private static int font2Width = 42;

    @Override 
    public String getFriendlyModel() { return LocalizationUtil.getMessage(RestoServerResources.WindowsPrinterDriver); }
    
    @Override
    public String getDriverName() { return WindowsPrinterDriver.class.getSimpleName(); }

    @Override
    public int getFont0Width() { return font0Width; }

    @Override
    public int getFont1Width() { return font1Width; }

    @Override
    public int getFont2Width() { return font2Width; }

    @Override
    public boolean canPrintBarCode() {
        return false;
    }
}
