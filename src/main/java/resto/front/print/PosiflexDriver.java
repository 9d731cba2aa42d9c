/*
 * Pulse-family printer model that reports fixed widths for three fonts, a localized display name
 * and barcode support.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class PosiflexDriver extends PulsePrinterDriver {
    /**
     * These are static, so every instance shares them: font 0 gives 11, font 1 gives 28 and font 2
     * gives 42. They are not final, so a change made anywhere affects all Posiflex drivers.
     */
    private static int font0Width = 11;
    private static int font1Width = 28;
    private static int font2Width = 42;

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
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.PosiflexDriver);
    }

    @Override
    public String getDriverName() {
        return "PosiflexDriver";
    }
    
    @Override
    public boolean canPrintBarCode() {
        return true;
    }
}
