/*
 * Lets an incentive program replicate only when its conceptions are null. Any non-null value,
 * including an empty collection, yields NOT_REPLICATE.
 */
package resto.incentive.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.incentive.IncentiveProgram;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

@MultipleChangeIdUsage(usageCount = 3)
public class IncentiveProgramConceptionProcessor extends AbstractDataProcessor<IncentiveProgram> {

    /**
     * IncentiveProgramConceptionPaymentsProcessor returns this same string as its change id.
     */
    public static final String CHANGE_ID = "IncentiveProgramConceptionProcessor";

    protected IncentiveProgramConceptionProcessor() {
        super(IncentiveProgram.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentiveProgram program, ReplicationContext replicationContext) {
        return program.getConceptions() == null ?
                EntityReplicationAction.REPLICATE : EntityReplicationAction.NOT_REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
