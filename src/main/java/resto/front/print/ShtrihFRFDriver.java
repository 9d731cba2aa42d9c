/*
 * ShtrihDriver variant with a default paper width of 36, returning -1 for the font 0 and font 1
 * widths. Its driver name is ShtrihDriverFRF rather than the class name.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
@OldName("ShtrihFRFComboFRKDriver")
@ObsoleteFields({
        "fiscalSessionNumber",
        "waitingNewSession"
})
public class ShtrihFRFDriver extends ShtrihDriver {

    @Override
    public String getFriendlyModel() { return LocalizationUtil.getMessage(RestoServerResources.ShtrihDriverFRF); }

    @Override
    public String getDriverName() { return "ShtrihDriverFRF"; }

    @Override 
    public int getDefaultPaperWidth() { 
        return 36;
    }

    @Override
    public int getFont0Width() {
        return -1;
    }

    @Override
    public int getFont1Width() {
        return -1;
    }


}
