/*
 * In the chain edition, renumbers the items of a production document arriving from an RMS node;
 * every document is then returned as REPLICATE. The processor is tied to a fixed change
 * identifier.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductionDocument;
import resto.back.store.ProductionDocumentItem;
import resto.customization.EditionManager;
import resto.replication.ReplicationContext;
import resto.replication.ServerNode;

public class ProductionDocumentItemsProcessor extends AbstractDataProcessor<ProductionDocument> {
	ProductionDocumentItemsProcessor() {
		super(ProductionDocument.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull ProductionDocument entity, ReplicationContext replicationContext) {
		if (EditionManager.INSTANCE.current().isChain()) {
			ServerNode source = replicationContext.getSourceTargetPair().getSource();
			ServerNode target = replicationContext.getSourceTargetPair().getTarget();
			// Only RMS-to-chain import renumbers. Unlike the product processors, no source and
			// target pairing throws here.
			if (!source.isChainNode() && target.isChainNode()) {
				setItemsForImportFromRms(entity);
			}
		}
		return EntityReplicationAction.REPLICATE;
	}

	private void setItemsForImportFromRms(@NotNull ProductionDocument rmsDocument) {

		// Items get 1, 2, 3 and so on in the iteration order of getItems, replacing whatever
		// numbers they arrived with.
		int i = 0;
		for (ProductionDocumentItem item : rmsDocument.getItems()) {
			i++;
			item.setNum(i);
		}
	}

	@Override
	public String getChangeId() {
		// Constant change identifier that overrides the base class's value for this processor.
		return "ProductionDocumentItemsRefactoring";
	}
}
