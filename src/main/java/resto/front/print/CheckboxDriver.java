/*
 * A subclass of ArtSoftFiscalRegisterDriver with its own agent model, friendly name and driver
 * name; it inherits the 43-character width and the tag stripping.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class CheckboxDriver extends ArtSoftFiscalRegisterDriver {

    @Override
    public String getAgentModel() {
        return "CheckboxDriver";
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.CheckboxDriver);
    }

    @Override
    public String getDriverName() {
        return "CheckboxDriver";
    }
}
