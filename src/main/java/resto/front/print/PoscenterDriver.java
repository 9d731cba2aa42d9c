/*
 * Port-writer printer model with a localized display name and barcode support. All three font
 * widths are reported as 0.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class PoscenterDriver extends PortWriterDriver {

    /**
     * Returns 0 for fonts 0, 1 and 2, unlike the fixed column counts PosiflexDriver returns.
     */
    @Override
    public int getFont0Width() {
        return 0;
    }

    @Override
    public int getFont1Width() {
        return 0;
    }

    @Override
    public int getFont2Width() {
        return 0;
    }
    
    @Override
    public boolean canPrintBarCode() {
        return true;
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.PoscenterDriver);
    }

    @Override
    public String getDriverName() {
        return "PoscenterDriver";
    }
}
