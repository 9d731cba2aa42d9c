/*
 * EpsonT88Driver variant that sets its own font widths and turns logo printing off; all other
 * behaviour is inherited.
 */
package resto.front.print;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class Shtrih700Driver extends EpsonT88Driver {

    /**
     * Font 0 is the widest at 48 characters, and fonts 1 and 2 are both 23.
     */
    private static int font0Width = 48;
    private static int font1Width = 23;
    private static int font2Width = 23;

    @Override 
    public String getFriendlyModel() { return LocalizationUtil.getMessage(RestoServerResources.Shtrih700Driver); }
    
    @Override 
    public String getDriverName() { return Shtrih700Driver.class.getSimpleName(); }

    @Override
    public int getFont0Width() {
        return font0Width;
    }

    @Override
    public int getFont1Width() {
        return font1Width;
    }

    @Override
    public int getFont2Width() {
        return font2Width;
    }

    @Override
    public boolean canPrintLogo() {
        return false;
    }
}
