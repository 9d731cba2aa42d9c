/*
 * Provides the localized display label and the constant driver identifier for this
 * ScaleDeviceDriver subtype; nothing else is overridden.
 */
package resto.front.scale.scales;

import resto.db.DataClass;
import resto.front.scale.ScaleDeviceDriver;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

/**
 * Драйвер для весов Штрих-Принт
 */
@DataClass
public class ShtrihPrintScaleDriver extends ScaleDeviceDriver {
    @Override
    public String getFriendlyModel() {
        // Fetched by the RestoServerResources key named after this class.
        return LocalizationUtil.getMessage(RestoServerResources.ShtrihPrintScaleDriver);
    }

    @Override
    public String getDriverName() {
        // Returned as a literal equal to the class name; a rename leaves it unchanged.
        return "ShtrihPrintScaleDriver";
    }
}
