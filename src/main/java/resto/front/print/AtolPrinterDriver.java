/*
 * An EpsonT88Driver variant that changes only the displayed model name and the driver name and
 * inherits all printing behaviour.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class AtolPrinterDriver extends EpsonT88Driver {
    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.AtolPrinterDriver);

    }

    @Override
    public String getDriverName() {
        return "AtolPrinterDriver";
    }
}
