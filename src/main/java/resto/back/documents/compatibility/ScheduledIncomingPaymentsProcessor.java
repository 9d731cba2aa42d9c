/*
 * Replication processor that drops every scheduled incoming payment on export to the chain and
 * replicates it in every other context.
 */
package resto.back.documents.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.payments.schedule.ScheduledIncoming;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ScheduledIncomingPaymentsProcessor extends AbstractDataProcessor<ScheduledIncoming> {

    protected ScheduledIncomingPaymentsProcessor() {
        super(ScheduledIncoming.class);
    }

    /**
     * Neither branch consults the base class, so the result depends on the export check alone.
     */
    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ScheduledIncoming payment, ReplicationContext replicationContext) {
        // при экспорте в сеть запланированные поступления не реплицируем
        return isExportingOnChain(replicationContext) ? EntityReplicationAction.NOT_REPLICATE : EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ScheduledIncomingPaymentsProcessor";
    }

}
