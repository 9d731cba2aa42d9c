/*
 * A port-writer printer driver that reports all three font widths as 0, declares barcode support
 * and supplies its own model and driver names.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class BP21PrinterDriver extends PortWriterDriver {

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
        return LocalizationUtil.getMessage(RestoServerResources.BP21PrinterDriver);
    }

    @Override
    public String getDriverName() {
        return "BP21PrinterDriver";
    }

    @Override
    public boolean canPrintBarCode() {
        return true;
    }
}
