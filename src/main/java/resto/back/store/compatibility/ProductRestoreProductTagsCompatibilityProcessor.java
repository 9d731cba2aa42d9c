/*
 * On a chain import, copies the product tags of the stored product with the same id onto the
 * incoming product, so incoming tags never overwrite existing ones. New products and all other
 * contexts keep their incoming tags. The answer is REPLICATE in every case.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При импорте в сети сохраняет у продукта теги уже имеющегося в базе продукта.
 */
@MultipleChangeIdUsage(usageCount = 2)
public class ProductRestoreProductTagsCompatibilityProcessor extends AbstractDataProcessor<Product> {

	protected ProductRestoreProductTagsCompatibilityProcessor() {
		super(Product.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull Product product, ReplicationContext replicationContext) {
		if (isImportingOnChain(replicationContext)) {
			// Obtains the entity manager from the service locator on each call.
			EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
			Product existingProduct = entityManager.get(Product.class, product.getId());
			if (existingProduct != null) {
				// The stored tags are assigned as returned, even when there are none.
				product.setProductTags(existingProduct.getProductTags());
			}
		}
		return EntityReplicationAction.REPLICATE;
	}

	@Override
	public String getChangeId() {
		return "ProductRestoreProductTagsCompatibilityProcessor";
	}
}
