/*
 * Driver descriptor for cameras. Its agent model and driver name are both the fixed string
 * VideoDriver, and its friendly model comes from localized resources.
 */
package resto.devices;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class CameraDriver implements AgentDriver {

    @Override
    public String getAgentModel() {
        return "VideoDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.VideoDriver);
    }

    @Override
    public String getDriverName() {
        return "VideoDriver";
    }

}
