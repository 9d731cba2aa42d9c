/*
 * Port-writer driver that reports zero for every font width but supports barcodes.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class TsplPrinterDriver extends PortWriterDriver {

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
    public boolean canPrintBarCode() {
        return true;
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.TsplPrinterDriver);
    }

    @Override
    public String getDriverName() {
        return TsplPrinterDriver.class.getSimpleName();
    }

}
