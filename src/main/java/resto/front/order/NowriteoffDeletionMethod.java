/*
 * Deletion method nowo_dm, named via localized without-write-off text; items deleted this way are
 * not written off.
 */
package resto.front.order;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class NowriteoffDeletionMethod extends OrderDeletionMethod {
    public NowriteoffDeletionMethod() {
        super("nowo_dm", LocalizationUtil.getMessage(RestoServerResources.WithoutWriteOff), false);
    }
}
