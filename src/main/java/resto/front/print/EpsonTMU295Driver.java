/*
 * A PulsePrinterDriver with fixed widths of 14, 21 and 35 for fonts 0 to 2 that reports no barcode
 * support; logo support is left to the parent.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

/**
 * Класс представляет драйвер Epson TM-U295 печатающий на эпсоновском протоколе
 *
 */
@DataClass
public class EpsonTMU295Driver extends PulsePrinterDriver {

    /**
     * Static values shared by all instances and returned as they are by the matching getters.
     */
    private static int font0Width = 14;
    private static int font1Width = 21;
    private static int font2Width = 35;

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
        return LocalizationUtil.getMessage(RestoServerResources.EpsonTMU295Driver);
    }

    @Override
    public String getDriverName() {
        return "EpsonTMU295Driver";
    }

    @Override
    public boolean canPrintBarCode() {
        return false;
    }

}
