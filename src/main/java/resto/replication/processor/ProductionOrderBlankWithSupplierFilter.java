/*
 * Blocks replication of production order blanks that have a supplier and lets supplier-less blanks
 * through, under the change id held in CHANGESET_ID.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.chain.production.ProductionOrderBlank;
import resto.replication.ReplicationContext;

public class ProductionOrderBlankWithSupplierFilter extends AbstractDataProcessor<ProductionOrderBlank> {
	public static final String CHANGESET_ID = "ProductionOrderBlankWithSupplierFilter";

	public ProductionOrderBlankWithSupplierFilter() {
		super(ProductionOrderBlank.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull ProductionOrderBlank productionOrderBlank, ReplicationContext replicationContext) {
		// A null supplier gives REPLICATE and any non-null supplier gives NOT_REPLICATE, whatever
		// the direction or edition.
		return productionOrderBlank.getSupplier() != null ? EntityReplicationAction.NOT_REPLICATE : EntityReplicationAction.REPLICATE;
	}

	@Override
	public String getChangeId() {
		return CHANGESET_ID;
	}
}
