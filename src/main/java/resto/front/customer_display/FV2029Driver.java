/*
 * Driver for the FV2029 display model. It returns a localized friendly model name, and the same
 * fixed string as both agent model and driver name.
 */
package resto.front.customer_display;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class FV2029Driver extends CustomerDisplayDriver {
    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.FV2029Driver);
    }

    @Override
    public String getAgentModel() {
        return "FV2029Driver";
    }

    @Override
    public String getDriverName() {
        return "FV2029Driver";
    }
}
