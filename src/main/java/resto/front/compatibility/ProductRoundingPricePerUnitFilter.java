/*
 * Replication processor for Product. On chain export it copies the current name of the two
 * predefined service-fee rounding products into the custom value of their localized name, and it
 * replicates every product.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.db.PredefinedGuids;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ProductRoundingPricePerUnitFilter extends AbstractDataProcessor<Product> {

    protected ProductRoundingPricePerUnitFilter() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product entity, ReplicationContext ctx) {
        if (isExportingOnChain(ctx)) {
            if (entity.getId().equals(PredefinedGuids.SERVICE_FEE_ROUNDING_PRICE_PER_UNIT_GUID.getId()) ||
                entity.getId().equals(PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId())) {

                //фиксируем текущее имя как пользовательское значение локализованного названия
                entity.getNameLocalized().setCustomValue(entity.getName());
            }
        }
        // Returns REPLICATE directly instead of calling the base processor, so this filter never
        // drops a product in any context.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return ProductRoundingPricePerUnitFilter.class.getSimpleName();
    }
}
