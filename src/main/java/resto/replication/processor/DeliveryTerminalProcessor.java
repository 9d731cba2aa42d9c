/*
 * Marks the replication context for a repeat pass when certain DeliveryTerminal entities arrive.
 * The replication decision itself is left to the base processor.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.delivery.terminal.DeliveryTerminal;
import resto.replication.ReplicationContext;

/**
 * Обработчик терминальных устройств доставки
 */
public class DeliveryTerminalProcessor extends AbstractDataProcessor<DeliveryTerminal> {

    protected DeliveryTerminalProcessor() {
        super(DeliveryTerminal.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DeliveryTerminal entity, ReplicationContext replicationContext) {
        // неудалённый терминал, пришедший не с сети, требует повторной репликации
        if(!entity.isDeleted() && !replicationContext.getSourceTargetPair().getSource().isChainNode()) {
            // The flag is kept on the context, not on the entity. This method only ever sets it to
            // true and never clears it, so one matching terminal is enough to request the repeat.
            replicationContext.setRepeatReplication(true);
        }
        return super.processReplicatable(entity, replicationContext);
    }
}
