/*
 * Port-writer driver with widths of 17, 23 and 42 for fonts 0 to 2, and no barcode printing.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class SPxxxDriver extends PortWriterDriver {

    /**
     * The widths are static fields, so every instance reports the same values.
     */
    private static int font0Width = 17;
    private static int font1Width = 23;
    private static int font2Width = 42;

    @Override 
    public String getFriendlyModel() { return LocalizationUtil.getMessage(RestoServerResources.SPxxxDriver); }
    
    @Override
    public String getDriverName() { return SPxxxDriver.class.getSimpleName(); }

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
