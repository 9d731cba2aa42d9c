/*
 * An EpsonT88Driver variant with its own names and a product field that starts as PRINT1000 and
 * has no accessor in this class.
 */
package resto.front.print;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class CheckwayDriver extends EpsonT88Driver {

    private CheckwayProduct productId = CheckwayProduct.PRINT1000;

    @ConstructorWithoutArgs(publicInSharp = true)
    public CheckwayDriver() {
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.CheckwayDriver);
    }

    @Override
    public String getDriverName() {
        return "CheckwayDriver";
    }
}
