/*
 * Pulse printer driver with widths of 24, 48 and 48 for fonts 0 to 2, and barcode support.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class SPrintTM200SimpleDriver extends PulsePrinterDriver {

    /**
     * Fonts 1 and 2 share the 48-character width, which is double font 0.
     */
    private static final int FONT_0_WIDTH = 24;
    private static final int FONT_1_WIDTH = 48;
    private static final int FONT_2_WIDTH = 48;

    @Override
    public String getFriendlyModel() { return LocalizationUtil.getMessage(RestoServerResources.SPrintTM200SimpleDriver); }

    @Override
    public String getDriverName() { return SPrintTM200SimpleDriver.class.getSimpleName(); }

    @Override
    public int getFont0Width() { return FONT_0_WIDTH; }

    @Override
    public int getFont1Width() { return FONT_1_WIDTH; }

    @Override
    public int getFont2Width() { return FONT_2_WIDTH; }

    @Override
    public boolean canPrintBarCode() {
        return true;
    }
}
