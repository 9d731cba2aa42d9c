/*
 * Scale driver that talks to the scale on the client agent's side and reports one identifier as
 * both its agent model and its driver name, plus a localized label. Among the drivers in this
 * package it alone overrides getAgentModel.
 */
package resto.front.scale.scales;

import resto.db.DataClass;
import resto.front.scale.ScaleDeviceDriver;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

/**
 * Драйвер весов. Общается с весами на стороне clientAgent-а
 */
@DataClass
public class ExternalScaleDriver extends ScaleDeviceDriver {
    @Override
    public String getAgentModel() {
        // Same string as getDriverName returns, so the agent model and the driver name match for
        // this driver.
        return "ExternalScaleDriver";
    }

    @Override
    public String getFriendlyModel() {
        // The label is fetched via LocalizationUtil under the matching RestoServerResources key.
        return LocalizationUtil.getMessage(RestoServerResources.ExternalScaleDriver);
    }

    @Override
    public String getDriverName() {
        return "ExternalScaleDriver";
    }
}
