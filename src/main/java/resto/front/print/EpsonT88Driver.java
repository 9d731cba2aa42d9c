/*
 * A PulsePrinterDriver with fixed font widths of 21, 28 and 42 for fonts 0, 1 and 2. It reports
 * support for both barcodes and logos. CitizenCTSxxxDriver extends it and inherits these widths
 * and capabilities.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

/**
 * Класс представляет драйвер Epson T88 печатающий на эпсоновском протоколе
 */
@DataClass
public class EpsonT88Driver extends PulsePrinterDriver {

    /**
     * Static fields shared by all instances, returned unchanged by the font width getters.
     */
    private static int font0Width = 21;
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
        return LocalizationUtil.getMessage(RestoServerResources.EpsonT88Driver);
    }

    @Override
    public String getDriverName() {
        return "EpsonT88Driver";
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
