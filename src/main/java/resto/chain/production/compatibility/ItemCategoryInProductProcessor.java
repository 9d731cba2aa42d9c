/*
 * Adjusts a product's item category as it passes through replication. When exporting from chain
 * the category is cleared. When importing on chain it is taken from the stored product with the
 * same id, or, for a product not stored yet, looked up from the default category id computed for
 * it. Outside these two cases the product is left as is. The product is changed in place and
 * always replicated.
 */
package resto.chain.production.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductItemCategory;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Обеспечивает обратную совместимость категории продукта при репликации с chain
 */
public class ItemCategoryInProductProcessor extends AbstractDataProcessor<Product> {

    protected ItemCategoryInProductProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product product,
                                                          ReplicationContext replicationContext) {

        if (isExportingOnChain(replicationContext)) {
            //при выгрузке с chain категорию продукта не передаём
            product.setItemCategory(null);
        } else if (isImportingOnChain(replicationContext)) {
            //сохраняем категорию, которая уже есть на chain
            Product originalProduct = RestoServiceLocator.get(EntityManager.class).get(Product.class, product.getId());

            // A stored product always wins over the incoming value, even when its own category is
            // null, so the incoming category is overwritten either way.
            if (originalProduct != null) {
                product.setItemCategory(originalProduct.getItemCategory());
            } else {
                //пытаемся определить категорию
                Guid defaultCategoryId = ProductItemCategory.getDefaultCategoryId(product);

                // With no default category id the incoming category is kept as received; otherwise
                // whatever the lookup returns, including null, is set on the product.
                if (defaultCategoryId != null) {
                    ProductItemCategory itemCategory = RestoServiceLocator.get(EntityManager.class)
                            .get(ProductItemCategory.class, defaultCategoryId);

                    product.setItemCategory(itemCategory);
                }
            }
        }

        // Returned on every path, so this processor never stops a product from replicating.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ItemCategoryInProductProcessor";
    }
}
