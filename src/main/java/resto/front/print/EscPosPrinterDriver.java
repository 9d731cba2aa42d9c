/*
 * A PortWriterDriver reporting font widths of 42, 21 and 21 for fonts 0 to 2 and claiming support
 * for barcodes and logos.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class EscPosPrinterDriver extends PortWriterDriver {

    /**
     * Font 0 has the largest value here, while in the other drivers in this package font 2 is at
     * least as wide as font 0. The values are static and shared by all instances.
     */
    private static int font0Width = 42;
    private static int font1Width = 21;
    private static int font2Width = 21;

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
        return LocalizationUtil.getMessage(RestoServerResources.EscPosPrinterDriver);
    }

    @Override
    public String getDriverName() {
        return "EscPosPrinterDriver";
    }

    @Override
    public boolean canPrintBarCode() {
        return true;
    }

    @Override
    public boolean canPrintLogo() {
        return true;
    }

}
