/*
 * Keeps the local account delivery service product when delivery restrictions are imported on a
 * chain: the incoming entity takes that value from the locally stored singleton before it is
 * replicated. Every path returns REPLICATE, so this processor never filters an entity out.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.delivery.DeliveryRestrictions;
import resto.replication.ReplicationContext;

public class DeliveryRestrictionsAccountCompatibilityProcessor extends AbstractDataProcessor<DeliveryRestrictions> {

    private EntityManager entityManager;

    /**
     * При импорте на чейне сохраняет в принимаемых ограничениях доставки локальное значение
     * accountDeliveryServiceProduct.
     */
    public DeliveryRestrictionsAccountCompatibilityProcessor(EntityManager entityManager) {
        super(DeliveryRestrictions.class);

        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(
            @NotNull DeliveryRestrictions restrictions,
            ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // Reads the locally stored singleton, which the incoming restrictions have not yet
            // overwritten.
            DeliveryRestrictions old =
                    entityManager
                            .getSingleton(DeliveryRestrictions.class);
            restrictions.setAccountDeliveryServiceProduct(old.getAccountDeliveryServiceProduct());
            return EntityReplicationAction.REPLICATE;
        }
        return EntityReplicationAction.REPLICATE;
    }

    /**
     * DataProcessorsChain skips this processor when the context's model change set contains this
     * id.
     */
    @Override
    public String getChangeId() {
        return "DeliveryRestrictionsAccountCompatibilityProcessor";
    }

}
