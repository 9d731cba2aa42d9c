/*
 * Empty scale driver that works without an agent: besides its label and identifier it overrides
 * isAgentDriver to return false. The other drivers in this package leave that answer to the base
 * class.
 */
package resto.front.scale.scales;

import resto.db.DataClass;
import resto.front.scale.ScaleDeviceDriver;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

/**
 * Пустой драйвер весов, работающий без агента.
 */
@DataClass
public class ScaleNullDriver extends ScaleDeviceDriver {
    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.ScaleNullDriver);
    }

    @Override
    public String getDriverName() {
        return "ScaleNullDriver";
    }

    @Override
    public boolean isAgentDriver() {
        // The only place in this package where a driver declares itself not agent-based.
        return false;
    }
}
