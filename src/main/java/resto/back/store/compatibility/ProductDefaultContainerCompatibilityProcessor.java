/*
 * Replication processor for products that keeps the locally stored default container. If a product
 * with the same id exists and has a non-null default container id, that id overwrites the incoming
 * one. It runs in every replication context, not only on chain import, and always replicates.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ProductDefaultContainerCompatibilityProcessor extends AbstractDataProcessor<Product> {

    protected ProductDefaultContainerCompatibilityProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product product, ReplicationContext replicationContext) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Product existingProduct = em.get(Product.class, product.getId());
        if (existingProduct != null) {
            Guid defaultContainerId = existingProduct.getDefaultContainerId();
            // A locally null default container leaves the incoming value in place, as does a
            // product not stored locally.
            if (defaultContainerId != null) {
                product.setDefaultContainerId(defaultContainerId);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ProductDefaultContainerCompatibilityProcessor";
    }

}
