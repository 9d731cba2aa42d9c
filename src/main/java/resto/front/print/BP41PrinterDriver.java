/*
 * A port-writer printer driver that reports all three font widths as 0 and declares barcode
 * support. Its displayed model name comes from the TsplPrinterDriver resource key.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class BP41PrinterDriver extends PortWriterDriver {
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
        return LocalizationUtil.getMessage(RestoServerResources.TsplPrinterDriver);
    }

    @Override
    public String getDriverName() {
        return "BP41PrinterDriver";
    }

    @Override
    public boolean canPrintBarCode() {
        return true;
    }
}
