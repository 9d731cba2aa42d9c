/*
 * Rewrites one field of an incoming DeliveryRestrictions entity and never blocks it: both branches
 * return REPLICATE. The local value is read through the EntityManager passed to the constructor.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.delivery.DeliveryRestrictions;
import resto.replication.ReplicationContext;

/**
 * При импорте на сети сохраняет локальные типы заказов, к которым добавляется стоимость доставки.
 */
public class DeliveryRestrictionsOrderTypesCompatibilityProcessor extends AbstractDataProcessor<DeliveryRestrictions> {

    private EntityManager entityManager;

    public DeliveryRestrictionsOrderTypesCompatibilityProcessor(EntityManager entityManager) {
        super(DeliveryRestrictions.class);
        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DeliveryRestrictions restrictions, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // The local singleton is read before the incoming entity is stored, so it still holds
            // the local order types. The incoming list is replaced by the local one, not merged
            // with it.
            DeliveryRestrictions old = entityManager.getSingleton(DeliveryRestrictions.class);
            restrictions.setOrderTypesToAddDeliveryServiceCost(old.getOrderTypesToAddDeliveryServiceCost());
            return EntityReplicationAction.REPLICATE;
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "DeliveryRestrictionsOrderTypesCompatibilityProcessor";
    }
}
