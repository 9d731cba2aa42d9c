/*
 * A deprecated EpsonT88Driver variant that changes only its displayed model name and driver name.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@Deprecated
@DataClass
public class BtpR580IIDriver extends EpsonT88Driver {
    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.BtpR580IIDriver);

    }

    @Override
    public String getDriverName() {
        return "BtpR580IIDriver";
    }

}
