/*
 * A PortWriterDriver with fixed font widths of 15, 15 and 25 for fonts 0 to 2, a localized display
 * name, and barcode printing switched off.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.log4j.RestoLogger;

@DataClass
public class ComstarDriver extends PortWriterDriver {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * These are static, so every instance shares the widths and they are not per-device settings.
     */
    private static int font0Width = 15;
    private static int font1Width = 15;
    private static int font2Width = 25;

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
        return LocalizationUtil.getMessage(RestoServerResources.ComstarDriver);
    }

    @Override
    public String getDriverName() {
        return "ComstarDriver";
    }

    @Override
    public boolean canPrintBarCode() {
        return false;
    }

}
