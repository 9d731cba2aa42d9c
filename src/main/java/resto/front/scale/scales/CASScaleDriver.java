/*
 * Supplies this scale driver's localized display label and its fixed driver identifier; every
 * other behaviour is inherited from ScaleDeviceDriver.
 */
package resto.front.scale.scales;

import resto.db.DataClass;
import resto.front.scale.ScaleDeviceDriver;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

/**
 * Драйвер весов CAS
 */
@DataClass
public class CASScaleDriver extends ScaleDeviceDriver {
    @Override
    public String getFriendlyModel() {
        // The label is fetched through LocalizationUtil under the RestoServerResources key named
        // after this class, so the text is not held in code.
        return LocalizationUtil.getMessage(RestoServerResources.CASScaleDriver);
    }

    @Override
    public String getDriverName() {
        // Returned as a literal, so renaming the class leaves this identifier unchanged.
        return "CASScaleDriver";
    }
}
