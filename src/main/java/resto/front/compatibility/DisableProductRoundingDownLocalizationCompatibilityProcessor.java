/*
 * When a Product is exported along the chain, gives the predefined rounding-down product a custom
 * name equal to the text of its setup resource. It does this only while the name still points at
 * that resource. Every product is then replicated, whatever the direction and whether or not it
 * was changed.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.db.LocalizableValue;
import resto.db.PredefinedGuids;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DisableProductRoundingDownLocalizationCompatibilityProcessor extends AbstractDataProcessor<Product> {

    protected DisableProductRoundingDownLocalizationCompatibilityProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product entity, ReplicationContext ctx) {
        if (isExportingOnChain(ctx)) {
            if (entity.getId().equals(PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId())) {
                LocalizableValue localizableValue = entity.getNameLocalized();
                // A name whose current resource id differs, such as one the user has renamed, is
                // left as it is. The custom value is the message LocalizationUtil resolves at the
                // moment of export.
                if (RestoDbSetupResources.DbSetup_Product_RoundingDown.getResId()
                    .equals(localizableValue.getCurrentResourceId())) {
                    localizableValue
                        .setCustomValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_Product_RoundingDown));
                }
            }
        }
        // Reached for every product, including on import, so this processor never holds an entity
        // back.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "DisableProductRoundingDownLocalizationCompatibilityProcessor";
    }

}
