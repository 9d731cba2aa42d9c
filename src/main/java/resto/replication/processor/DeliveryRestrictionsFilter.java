/*
 * Decides whether an incoming DeliveryRestrictions entity is replicated by looking only at the
 * sending node in the context's source-target pair. It never reads or changes the entity itself.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.front.delivery.DeliveryRestrictions;
import resto.replication.ReplicationContext;

/**
 *
 * Запрещает импорт на Chain фасаде настроек доставки.
 */
public class DeliveryRestrictionsFilter extends AbstractDataProcessor<DeliveryRestrictions> {

    public DeliveryRestrictionsFilter() {
        super(DeliveryRestrictions.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DeliveryRestrictions restrictions, ReplicationContext replicationContext) {

        // The entity passes if the source is a chain node or its RMS department is a call center.
        // Every other source yields NOT_REPLICATE. The call-center check is reached only when the
        // source is not a chain node.
        if(replicationContext.getSourceTargetPair().getSource().isChainNode() || replicationContext.getSourceTargetPair().getSource().getRmsDepartment().isCallCenter()){
             return EntityReplicationAction.REPLICATE;
        }else{
            return EntityReplicationAction.NOT_REPLICATE;
        }
    }
}
