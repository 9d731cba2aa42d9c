/*
 * Pulse printer driver, which inherits the pulse port field, with widths of 36, 36 and 72 for
 * fonts 0 to 2, and no barcode printing.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class SPrintTM200Driver extends PulsePrinterDriver {
    
    private static int font0Width = 36;
    private static int font1Width = 36;
    /**
     * Font 2 is twice as wide as fonts 0 and 1, which share a width.
     */
    private static int font2Width = 72;
    
    @Override
    public String getFriendlyModel() { return LocalizationUtil.getMessage(RestoServerResources.SPrintTM200Driver); }

    @Override
    public String getDriverName() { return SPrintTM200Driver.class.getSimpleName(); }
    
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
