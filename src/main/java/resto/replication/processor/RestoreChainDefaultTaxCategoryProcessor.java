/*
 * When importing on the chain, keeps the chain's own default tax category on the incoming
 * corporation, so the source cannot overwrite it. The corporation is still returned as REPLICATE.
 */
package resto.replication.processor;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.store.TaxCategory;
import resto.chain.corporation.Corporation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;

public class RestoreChainDefaultTaxCategoryProcessor extends AbstractDataProcessor<Corporation> {
	protected RestoreChainDefaultTaxCategoryProcessor() {
		super(Corporation.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull Corporation entity, ReplicationContext replicationContext) {
		if (isImportingOnChain(replicationContext)) {
			EntityManager em = RestoServiceLocator.get(EntityManager.class);
			// The stored corporation is read as a singleton, and its settings are dereferenced
			// without a null check.
			Corporation existing = em.getSingleton(Corporation.class);

			TaxCategory existingDefaultTaxCategory = existing.getStoreAccountingSettings().getDefaultTaxCategory();
			TaxCategory importedDefaultTaxCategory = entity.getStoreAccountingSettings().getDefaultTaxCategory();

			// Objects.equals treats two nulls as equal. When the values differ, the existing one
			// is written over the import, even when the existing one is null.
			if (!Objects.equals(existingDefaultTaxCategory, importedDefaultTaxCategory))
				entity.getStoreAccountingSettings().setDefaultTaxCategory(existingDefaultTaxCategory);
		}

		return EntityReplicationAction.REPLICATE;
	}
}
