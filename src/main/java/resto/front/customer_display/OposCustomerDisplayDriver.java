/*
 * Driver for OPOS customer displays. The friendly model name comes from localized resources, while
 * the agent model and driver name are both the fixed string OposCustomerDisplay.
 */
package resto.front.customer_display;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class OposCustomerDisplayDriver extends CustomerDisplayDriver {
    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.OposCustomerDisplay);
    }

    @Override
    public String getAgentModel() {
        return "OposCustomerDisplay";
    }

    @Override
    public String getDriverName() {
        return "OposCustomerDisplay";
    }
}
