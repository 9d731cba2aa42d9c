/*
 * Before an IncomingInventory is replicated to a chain node, turns off turnover registration and
 * resets each item's turnover-related fields; other targets get the entity unchanged. The base
 * processor then decides the replication action.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.IncomingInventory;
import resto.back.store.IncomingInventoryItem;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IncomingInventoryItemCurrentActualAmountProcessor extends AbstractDataProcessor<IncomingInventory> {

    protected IncomingInventoryItemCurrentActualAmountProcessor() {
        super(IncomingInventory.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncomingInventory entity, ReplicationContext replicationContext) {
        // Избегаем смешения разных алгоритмов учета в одном чейне: в чейн не должны попасть инвентаризации с registerTurnover = true;
        if (replicationContext.getSourceTargetPair().getTarget().isChainNode()) {
            // Both the document flag and every item are reset, so no part of the inventory keeps
            // turnover-based data.
            entity.setRegisterTurnover(false);
            for (IncomingInventoryItem item : entity.getItems()) {
                // The current actual amount falls back to the item's own amount, and the
                // recalculation date and turnover are cleared.
                item.setCurrentActualAmount(item.getAmount());
                item.setRecalculationDate(null);
                item.setTurnover(null);
            }
        }
        // The entity is changed in place before the base class decides the replication action.
        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public String getChangeId() {
        // This change id differs from the class name.
        return "IncomingInventoryRegisterTurnover";
    }
}
