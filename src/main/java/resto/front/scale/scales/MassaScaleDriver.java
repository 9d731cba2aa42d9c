/*
 * Reports this driver's localized name and constant identifier to the ScaleDeviceDriver framework;
 * the class overrides only these two methods and inherits everything else.
 */
package resto.front.scale.scales;

import resto.db.DataClass;
import resto.front.scale.ScaleDeviceDriver;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

/**
 * Драйвер весов Massa
 */
@DataClass
public class MassaScaleDriver extends ScaleDeviceDriver {
    @Override
    public String getFriendlyModel() {
        // The displayed text comes from the resource key named after this class, not from a
        // literal.
        return LocalizationUtil.getMessage(RestoServerResources.MassaScaleDriver);
    }

    @Override
    public String getDriverName() {
        // A literal equal to the simple class name, so renaming the class does not change it.
        return "MassaScaleDriver";
    }
}
