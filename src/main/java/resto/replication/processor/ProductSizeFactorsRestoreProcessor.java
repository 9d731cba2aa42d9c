/*
 * On import, fills in size factors missing from an incoming product using the locally stored copy,
 * then returns REPLICATE. In every other direction it defers to the base processor.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.utils.ProductHelper;

public class ProductSizeFactorsRestoreProcessor extends AbstractDataProcessor<Product> {
	public ProductSizeFactorsRestoreProcessor() {
		super(Product.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull Product entity, ReplicationContext replicationContext) {
		if (isImporting(replicationContext)) {
			EntityManager em = RestoServiceLocator.get(EntityManager.class);
			// This lookup can return null for a product not yet stored, and restoreMissingFactors
			// receives that value as is.
			Product existingProduct = em.get(Product.class, entity.getId());

			ProductHelper.restoreMissingFactors(entity, existingProduct);

			return EntityReplicationAction.REPLICATE;
		}

		return super.processReplicatable(entity, replicationContext);
	}
}
