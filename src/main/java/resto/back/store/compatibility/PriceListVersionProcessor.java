/*
 * Replication processor that answers NOT_REPLICATE for every SupplierPriceList, independent of the
 * entity's content and of the replication context.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.pricelist.SupplierPriceList;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class PriceListVersionProcessor extends AbstractDataProcessor<SupplierPriceList> {

    /**
     * The protected constructor limits creation to this package and subclasses.
     */
    protected PriceListVersionProcessor() {
        super(SupplierPriceList.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull SupplierPriceList entity, ReplicationContext replicationContext) {
        return EntityReplicationAction.NOT_REPLICATE;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "PriceListVersionProcessor";
    }
}
