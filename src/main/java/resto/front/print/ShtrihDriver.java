/*
 * Cheque printer driver that can print and has a default paper width of 48. Both its agent model
 * and its driver name are the class simple name.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.OldName;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
@OldName("ShtrihComboFRKDriver")
public class ShtrihDriver extends ChequePrinterDriver {
    @Override
    public String getAgentModel() {
         return ShtrihDriver.class.getSimpleName();
    }

    @Override
    public String getFriendlyModel() { return LocalizationUtil.getMessage(RestoServerResources.ShtrihDriver); }

    @Override
    public String getDriverName() { return ShtrihDriver.class.getSimpleName(); }

    // 48 символов на строку основным шрифтом
    @Override
    public int getDefaultPaperWidth() {
        return 48;
    }

    @Override
    public int getFont0Width() {
        return 24;
    }

    @Override
    public int getFont1Width() {
        return 24;
    }

    @Override
    public boolean canPrint() {
        return true;
    }
}
