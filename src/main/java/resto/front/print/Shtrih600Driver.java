/*
 * Port-writer driver with widths of 15, 24 and 30 for fonts 0 to 2, and barcode support.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class Shtrih600Driver extends PortWriterDriver {

    /**
     * The widths are static fields, so every instance reports the same values.
     */
    private static int font0Width = 15;
    private static int font1Width = 24;
    private static int font2Width = 30;

    @Override 
    public String getFriendlyModel() { return LocalizationUtil.getMessage(RestoServerResources.Shtrih600Driver); }
    
    @Override 
    public String getDriverName() { return Shtrih600Driver.class.getSimpleName(); }

    @Override
    public int getFont0Width() {
        return font0Width;
    }

    @Override
    public int getFont1Width() {
        return font1Width;
    }

    @Override
    public int getFont2Width() {
        return font2Width;
    }

    @Override
    public boolean canPrintBarCode() {
        return true;
    }
}
