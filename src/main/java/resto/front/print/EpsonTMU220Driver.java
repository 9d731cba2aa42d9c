/*
 * A PulsePrinterDriver with fixed font widths of 15, 30 and 30 for fonts 0 to 2, a localized
 * display name and no barcode support.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

/**
 * Класс представляет драйвер Epson TM-U220 печатающий на эпсоновском протоколе
 *
 */
@DataClass
public class EpsonTMU220Driver extends PulsePrinterDriver {

    /**
     * These are static, so every instance reports the same widths; fonts 1 and 2 share the value
     * 30.
     */
    private static int font0Width = 15;
    private static int font1Width = 30;
    private static int font2Width = 30;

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
        return LocalizationUtil.getMessage(RestoServerResources.EpsonTMU220Driver);
    }

    @Override
    public String getDriverName() {
        return "EpsonTMU220Driver";
    }

    @Override
    public boolean canPrintBarCode() {
        return false;
    }
}
