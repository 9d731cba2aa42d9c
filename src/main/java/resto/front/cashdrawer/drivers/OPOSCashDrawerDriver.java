/*
 * Names this cash drawer driver with the fixed string "OPOSCashDrawerDriver" and gives a localized
 * model name for display. All device behaviour is inherited from CashDrawerDeviceDriver.
 */
package resto.front.cashdrawer.drivers;

import resto.db.DataClass;
import resto.front.cashdrawer.CashDrawerDeviceDriver;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class OPOSCashDrawerDriver extends CashDrawerDeviceDriver {
    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.OPOSCashDrawerDriver);
    }

    @Override
    public String getDriverName() {
        return "OPOSCashDrawerDriver";
    }
}
