/*
 * A placeholder cheque driver that cannot print, reports a paper width of 0 and declares itself
 * not an agent driver, so the base print fails the callback with the unsupported-operation
 * message. It does not override putTask, so doXReport and getCashDrawerStatus still queue agent
 * tasks.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class ChequePrinterNullDriver extends ChequePrinterDriver {
    @Override
    public boolean canPrint() {
        return false;
    }

    @Override
    public int getDefaultPaperWidth() {
        return 0;
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.ChequePrinterNullDriver);
    }

    @Override
    public String getAgentModel() {
        return "ChequePrinterNullDriver";
    }

    @Override
    public String getDriverName() {
        return "ChequePrinterNullDriver";
    }

    @Override
    public boolean isAgentDriver() {
        return false;
    }
}
