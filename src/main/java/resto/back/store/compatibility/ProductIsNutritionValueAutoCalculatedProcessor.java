/*
 * Replication processor for products that, during a chain import, copies the
 * nutrition-value-auto-calculated flag from the locally stored product onto the incoming one, so
 * the local setting wins. A product with no local copy keeps its incoming flag, and every product
 * is replicated.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ProductIsNutritionValueAutoCalculatedProcessor extends AbstractDataProcessor<Product> {

    public ProductIsNutritionValueAutoCalculatedProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            Product oldEntity = em.get(Product.class, entity.getId());
            // No default is forced for new products, unlike the invoice due-date processor, which
            // clears its flag for new entities.
            if (oldEntity != null) {
                entity.setNutritionValueAutoCalculated(oldEntity.isNutritionValueAutoCalculated());
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ProductIsNutritionValueAutoCalculatedProcessor";
    }
}
