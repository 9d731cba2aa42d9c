/*
 * When a product is imported on a chain and it arrives with null allergen groups, the chain's
 * stored groups for the same product id are copied onto it, so they are not wiped out. After that
 * it always defers to the base result. getChangeId identifies this processor by a fixed constant.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;

/**
 * При импорте на чейн, если у входящей продукции аллергены не заданы,
 * чтобы они не стирались, мы их берем из существующей продукции и устанавливаем в изменяемую.
 */
public class AllergenInProductCompatibilityProcessor extends AbstractDataProcessor<Product> {

    public static final String CHANGESET_ID = "AllergenInProductCompatibility";


    protected AllergenInProductCompatibilityProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product inputProduct, ReplicationContext replicationContext) {

        if (isImportingOnChain(replicationContext)) {

            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            Product productOnChain = em.get(Product.class, inputProduct.getId());

            // Only a null value is filled in. A product not yet stored on the chain is left with
            // null.
            if (productOnChain != null && inputProduct.getAllergenGroups() == null) {
                inputProduct.setAllergenGroups(productOnChain.getAllergenGroups());
            }
        }

        // The base implementation returns REPLICATE, so the product is replicated in every case.
        return super.processReplicatable(inputProduct, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
