/*
 * Reuses all printing behaviour, font widths and barcode and logo support of EpsonT88Driver. Only
 * the localized display name and the driver name string "CitizenCTSxxxDriver" change.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

/**
 * Класс представляет драйвер Citizen CT-Sxxx печатающий на эпсоновском протоколе
 */
@DataClass
public class CitizenCTSxxxDriver extends EpsonT88Driver {

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.CitizenCTSxxxDriver);
    }

    @Override
    public String getDriverName() {
        return "CitizenCTSxxxDriver";
    }
}
