/*
 * In the chain edition, adjusts a product tree entity's price markup as it passes between a chain
 * node and an RMS node, then returns REPLICATE. On export to RMS, the per-department markups
 * collapse into the single markup percent for the target's department. On import from RMS, the RMS
 * percent is stored as the source department's markup, and the chain keeps its saved percent. Any
 * other pairing of source and target throws.
 */
package resto.replication.processor;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.store.ProductTreeEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.ServerNode;
import resto.utils.DecimalUtils;

class ProductMarkupProcessor extends AbstractDataProcessor<ProductTreeEntity> {

	protected ProductMarkupProcessor() {
		super(ProductTreeEntity.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull ProductTreeEntity entity, ReplicationContext replicationContext) {
		// Outside the chain edition the entity passes through unchanged.
		if (EditionManager.INSTANCE.current().isChain()) {
			ServerNode source = replicationContext.getSourceTargetPair().getSource();
			ServerNode target = replicationContext.getSourceTargetPair().getTarget();
			if (source.isChainNode() && !target.isChainNode()) {
				setMarkupForExportFromChain(entity, target);
			}
			else if (!source.isChainNode() && target.isChainNode()) {
				setMarkupForImportFromRms(entity, source);
			}
			else {
				// Chain-to-chain and RMS-to-RMS pairs are rejected with an exception instead of a
				// replication action.
				throw RestoException.format("Invalid source target pair: source - %s, target - %s", source, target);
			}
		}
		return EntityReplicationAction.REPLICATE;
	}

	private static void setMarkupForExportFromChain(@NotNull ProductTreeEntity entity, @NotNull ServerNode target) {
		if (target.isChainNode()) {
			throw RestoException.format("Cannot process product markup. Target node must be rms.");
		}
		// The department markup must be read before the department map is cleared, or the lookup
		// would run on an empty map.
		entity.setPriceMarkupPercent(entity.getPriceMarkupFor(target.getRmsDepartment()));
		entity.clearDepartmentPriceMarkups();
	}

	private void setMarkupForImportFromRms(@NotNull ProductTreeEntity rmsProduct, @NotNull ServerNode source) {
		if (source.isChainNode()) {
			throw RestoException.format("Cannot process product markup. Source node must be rms.");
		}
		BigDecimal departmentMarkup = rmsProduct.getPriceMarkupFor(source.getRmsDepartment());
		BigDecimal rmsMarkup = rmsProduct.getPriceMarkupPercent();
		// The department entry is written only when it differs from the RMS percent, as judged by
		// DecimalUtils.areEqual.
		if (!DecimalUtils.areEqual(departmentMarkup, rmsMarkup)) {
			rmsProduct.setPriceMarkupFor(source.getRmsDepartment(), rmsMarkup);
		}

		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		// If the product is already stored locally, its saved markup percent wins over the
		// imported one; a product not yet stored keeps the RMS percent.
		ProductTreeEntity savedEntity = em.get(ProductTreeEntity.class, rmsProduct.getId());
		if (savedEntity != null) {
			rmsProduct.setPriceMarkupPercent(savedEntity.getPriceMarkupPercent());
		}
	}
}
