/*
 * A cheque printer driver for agent model "Mercury130Driver" with a default paper width of 40 that
 * reports it cannot print.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class Mercury130Driver extends ChequePrinterDriver {

    @Override
    public String getAgentModel() {
        return "Mercury130Driver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.Mercury130Driver);
    }

    @Override
    public String getDriverName() {
        return "Mercury130Driver";
    }

    /**
     * Returns the parent's value unchanged, so this override adds no behaviour of its own.
     */
    @Override
    public boolean zeroCashOnClose() {
        return super.zeroCashOnClose();
    }

    @Override
    public int getDefaultPaperWidth() {
        return 40;
    }

    @Override
    public boolean canPrint() {
        return false;
    }

}
