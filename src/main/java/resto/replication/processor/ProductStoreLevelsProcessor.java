/*
 * In the chain edition, reshapes a product tree entity's minimum and maximum store balance levels
 * as it passes between a chain node and an RMS node. Export keeps only the levels for stores of
 * the target's department. Import merges the locally saved levels over the imported ones. Any
 * other pairing throws, and the entity otherwise always replicates.
 */
package resto.replication.processor;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.store.ProductTreeEntity;
import resto.back.store.Store;
import resto.back.store.StoreLevelValue;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.ServerNode;

class ProductStoreLevelsProcessor extends AbstractDataProcessor<ProductTreeEntity> {

	ProductStoreLevelsProcessor() {
		super(ProductTreeEntity.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull ProductTreeEntity entity, ReplicationContext replicationContext) {
		// Outside the chain edition the levels pass through unchanged.
		if (EditionManager.INSTANCE.current().isChain()) {
			ServerNode source = replicationContext.getSourceTargetPair().getSource();
			ServerNode target = replicationContext.getSourceTargetPair().getTarget();
			if (source.isChainNode() && !target.isChainNode()) {
				setLevelsForExportFromChain(entity, target);
			}
			else if (!source.isChainNode() && target.isChainNode()) {
				setLevelsForImportFromRms(entity, source);
			}
			else {
				// Pairs where both nodes are chain nodes, or neither is, are rejected with an
				// exception.
				throw RestoException.format("Invalid source target pair: source - %s, target - %s", source, target);
			}
		}
		return EntityReplicationAction.REPLICATE;
	}

	private static void setLevelsForExportFromChain(@NotNull ProductTreeEntity entity, @NotNull ServerNode target) {
		if (target.isChainNode()) {
			throw RestoException.format("Cannot process product store levels. Target node must be rms.");
		}
		Map<Store, StoreLevelValue> filteredMinimumLevels = new HashMap<>();
		Map<Store, StoreLevelValue> filteredMaximumLevels = new HashMap<>();
		// Only stores of the target RMS department survive. For example, minimums for stores A and
		// B with a department holding only A leave just A.
		for (Store store : CorporationService.getStores(target.getRmsDepartment())) {
			if (entity.getAllMinimumStoreBalanceLevels().containsKey(store))
				filteredMinimumLevels.put(store, entity.getAllMinimumStoreBalanceLevels().get(store));
			if (entity.getAllMaximumStoreBalanceLevels().containsKey(store))
				filteredMaximumLevels.put(store, entity.getAllMaximumStoreBalanceLevels().get(store));
		}
		// Fresh maps replace the originals, so a store with no level stays absent from the result
		// rather than mapped to null.
		entity.setMinimalStoreBalanceLevels(filteredMinimumLevels);
		entity.setMaximumStoreBalanceLevels(filteredMaximumLevels);
	}

	private static void setLevelsForImportFromRms(@NotNull ProductTreeEntity rmsProduct, @NotNull ServerNode source) {
		if (source.isChainNode()) {
			throw RestoException.format("Cannot process product levels. Source node must be rms.");
		}

		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		ProductTreeEntity product = em.get(ProductTreeEntity.class, rmsProduct.getId());
		// A product not yet stored locally keeps its imported levels untouched.
		if (product == null)
			return;

		//MAXIMUM

		//сохранённые уровни имеют приоритет над импортированными
		for (Map.Entry<Store, StoreLevelValue> eMax : product.getAllMaximumStoreBalanceLevels().entrySet()) {
			// Each saved maximum replaces the imported value for its store; stores found only in
			// the import keep their imported maximum.
			if (rmsProduct.getAllMaximumStoreBalanceLevels().containsKey(eMax.getKey()))
				rmsProduct.getAllMaximumStoreBalanceLevels().remove(eMax.getKey());

			rmsProduct.getAllMaximumStoreBalanceLevels().put(eMax.getKey(), eMax.getValue());
		}

		//MINIMUM
		//сохранённые уровни имеют приоритет над импортированными
		for (Map.Entry<Store, StoreLevelValue> eMin : product.getAllMinimumStoreBalanceLevels().entrySet()) {
			// Minimums follow the same rule: the saved value wins per store, and import-only
			// stores are kept.
			if (rmsProduct.getAllMinimumStoreBalanceLevels().containsKey(eMin.getKey()))
				rmsProduct.getAllMinimumStoreBalanceLevels().remove(eMin.getKey());

			rmsProduct.getAllMinimumStoreBalanceLevels().put(eMin.getKey(), eMin.getValue());
		}
	}
}
