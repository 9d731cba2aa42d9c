/*
 * Behaves as MercuryDriver, including agent model "MercuryDriver", but has its own localized
 * display name and driver name string.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class MstarTKDriver extends MercuryDriver {

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.MstarTKDriver);
    }

    @Override
    public String getDriverName() {
        return "MstarTKDriver";
    }

}
