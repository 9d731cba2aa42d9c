/*
 * Port-writer driver with widths of 19, 38 and 48 for fonts 0 to 2, and barcode support.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class TSPxxxDriver extends PortWriterDriver {
    /**
     * The widths are static fields, so every instance reports the same values.
     */
    private static int font0Width = 19;
    private static int font1Width = 38;
    private static int font2Width = 48;
    
    @Override 
    public String getFriendlyModel() { return LocalizationUtil.getMessage(RestoServerResources.TSPxxxDriver); }
    
    @Override
    public String getDriverName() { return TSPxxxDriver.class.getSimpleName(); }

    @Override
    public int getFont0Width() { return font0Width; }

    @Override
    public int getFont1Width() { return font1Width; }

    @Override
    public int getFont2Width() { return font2Width; }

    @Override
    public boolean canPrintBarCode() {
        return true;
    }
}
