/*
 * Decides whether an incentive payment is replicated by looking at its program. The payment is
 * replicated only when the program's conceptions are null. Its change id is the same literal as
 * IncentiveProgramConceptionProcessor.CHANGE_ID, so both processors answer to one change id.
 */
package resto.incentive.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.IncentivePayment;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

@MultipleChangeIdUsage(usageCount = 3)
public class IncentiveProgramConceptionPaymentsProcessor extends AbstractDataProcessor<IncentivePayment> {

    protected IncentiveProgramConceptionPaymentsProcessor() {
        super(IncentivePayment.class);
    }

    @Override
    public String getChangeId() {
        return "IncentiveProgramConceptionProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentivePayment payment, ReplicationContext replicationContext) {
        // An empty but non-null conceptions collection still counts as set, so the payment is not
        // replicated.
        return payment.getProgram().getConceptions() == null ?
                EntityReplicationAction.REPLICATE : EntityReplicationAction.NOT_REPLICATE;
    }
}
