/*
 * Printer driver for the EPL mode. It reports zero for all three font widths and advertises
 * barcode support. It also supplies a localized model name and the fixed driver name string
 * "ZebraEplDriver" that identifies it.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class ZebraEplDriver extends PortWriterDriver {
    @Override
    public int getFont0Width() {
        return 0;
    }

    @Override
    public int getFont1Width() {
        return 0;
    }

    @Override
    public int getFont2Width() {
        return 0;
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.ZebraEplDriver);
    }

    @Override
    public String getDriverName() {
        return "ZebraEplDriver";
    }

    @Override
    public boolean canPrintBarCode() {
        return true;
    }
}
