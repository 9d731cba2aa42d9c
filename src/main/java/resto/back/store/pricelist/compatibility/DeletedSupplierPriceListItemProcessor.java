/*
 * Strips deleted items from a supplier price list before the list is exported to the chain, so
 * only live positions leave. In every other replication context the list passes unchanged to the
 * base processor, which chooses the action.
 */
package resto.back.store.pricelist.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.pricelist.AbstractIncomingPriceListItem;
import resto.back.store.pricelist.SupplierPriceList;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Позволяет не передавать удаленные позиции при репликации списков цен поставщиков с чейна.
 */
public class DeletedSupplierPriceListItemProcessor extends AbstractDataProcessor<SupplierPriceList> {

    private static final String CHANGE_ID = "DeletedSupplierPriceListItemProcessor";

    protected DeletedSupplierPriceListItemProcessor() {
        super(SupplierPriceList.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(
            @NotNull SupplierPriceList newPriceList,
            ReplicationContext replicationContext) {
        // The removal changes the outgoing entity's item collection in place, so it has to happen
        // before the base class sees the entity; imports and local saves keep their deleted items.
        if (isExportingOnChain(replicationContext)) {
            //При выгрузке убираем удаленные позиции.
            newPriceList.getAllItems().removeIf(AbstractIncomingPriceListItem::isDeleted);
        }
        return super.processReplicatable(newPriceList, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
