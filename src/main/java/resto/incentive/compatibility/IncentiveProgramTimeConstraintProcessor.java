/*
 * Decides for each IncentiveProgram whether it is replicated, looking only at its time constraint
 * period; the time constraint type is never consulted. A program whose period is null is
 * replicated, and any program with a period set is held back.
 */
package resto.incentive.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.incentive.IncentiveProgram;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IncentiveProgramTimeConstraintProcessor extends AbstractDataProcessor<IncentiveProgram> {

    public IncentiveProgramTimeConstraintProcessor() {
        // Passes the entity class to the base processor, matching the generic type argument of
        // this class.
        super(IncentiveProgram.class);
    }

    /** Programs with a time constraint period are not replicated. */
    @Override
    protected EntityReplicationAction processReplicatable(
            @NotNull IncentiveProgram program, ReplicationContext replicationContext) {
        if (program.getTimeConstraintPeriod() != null) {
            return EntityReplicationAction.NOT_REPLICATE;
        } else {
            return EntityReplicationAction.REPLICATE;
        }
    }

    public static final String ID = "IncentiveProgramTimeConstraintProcessor";

    @Override
    public String getChangeId() {
        return ID;
    }
}
