/*
 * Seeds ClientPriceCategoryService.CODE_COUNTER at server start with one more than the largest
 * numeric code among the stored categories, so generated codes continue past existing ones.
 */
package resto.back.pricing;

import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

public class ClientPriceCategoryServiceInitializer implements ServerComponent {

    @Override
    public void initialize() {
        ClientPriceCategoryService.CODE_COUNTER.set(getInitialCounterValue());
    }

    static long getInitialCounterValue() {
        final Iterable<ClientPriceCategory> allCategories = RestoServiceLocator.get(EntityManager.class).getAll(ClientPriceCategory.class);
        long maxCode = 0;
        for (ClientPriceCategory category : allCategories) {
            final String codeStr = category.getCode();
            try {
                // Codes that are not numbers are skipped; codes "3", "A7" and "12" give 13, and no
                // numeric code at all gives 1.
                final long code = Long.parseLong(codeStr);
                maxCode = Math.max(code, maxCode);
            } catch (NumberFormatException ignored) {
            }
        }
        return maxCode + 1;
    }
}
