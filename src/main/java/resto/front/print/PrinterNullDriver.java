/*
 * Placeholder driver that reports no printing ability: zero widths for every font, no barcode or
 * logo, and a localized model name.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class PrinterNullDriver extends PrinterDriver {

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

    /**
     * Nullable driver for printer can't printBarCode
     */
    @Override
    public boolean canPrintBarCode() {
        return false;
    }

    @Override
    public boolean canPrintLogo() {
        return false;
    }

    @Override 
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.PrinterNullDriver); 
    }

    /**
     * The agent model and the driver name are both the class simple name, PrinterNullDriver.
     */
    @Override
    public String getAgentModel() {
        return PrinterNullDriver.class.getSimpleName();
    }

    @Override
    public String getDriverName() {
        return PrinterNullDriver.class.getSimpleName();
    }

    /**
     * Overrides the base class's true, so this driver does not count as an agent driver.
     */
    @Override
    public boolean isAgentDriver() {
        return false;
    }
}
