/*
 * Port-writer driver with widths of 20, 34 and 42 for fonts 0 to 2, and no barcode printing.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class SP298Driver extends PortWriterDriver {

    /**
     * The widths are static fields, so every instance reports the same values.
     */
    private static int font0Width = 20;
    private static int font1Width = 34;
    private static int font2Width = 42;

    @Override 
    public String getFriendlyModel() { return LocalizationUtil.getMessage(RestoServerResources.SP298Driver); }
    
    @Override
    public String getDriverName() { return SP298Driver.class.getSimpleName(); }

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
