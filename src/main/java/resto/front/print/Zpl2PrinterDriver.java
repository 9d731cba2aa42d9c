/*
 * Printer driver for the ZPL mode. Font 0 reports a width of 42, while fonts 1 and 2 each report
 * 21. It advertises barcode support and returns a localized model name plus the fixed driver name
 * string "ZplPrinterDriver".
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class Zpl2PrinterDriver extends PortWriterDriver {
    @Override
    public int getFont0Width() {
        return 42;
    }

    @Override
    public int getFont1Width() {
        return 21;
    }

    @Override
    public int getFont2Width() {
        return 21;
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.TsplPrinterDriver);
    }

    @Override
    public String getDriverName() {
        return "ZplPrinterDriver";
    }

    @Override
    public boolean canPrintBarCode() {
        return true;
    }
}
