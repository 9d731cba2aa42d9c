/*
 * Deletion method cafe_dm, named via localized write-off-on-house text; items deleted this way
 * still get written off.
 */
package resto.front.order;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class CafeDeletionMethod extends OrderDeletionMethod {
    public CafeDeletionMethod() {
        super("cafe_dm", LocalizationUtil.getMessage(RestoServerResources.WriteOffsOnHouse), true);
    }
}
