/*
 * For PERSONAL_REVENUE programs that still have a non-null restaurantSections value, marks the
 * program deleted and inactive before replication. Every program is replicated. This matches
 * IncentiveProgramRestaurantSectionsAdapter, whose upgrade makes the field null for this type.
 */
package resto.incentive.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.incentive.IncentiveProgram;
import resto.incentive.IncentiveType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IncentiveProgramRestaurantSectionsProcessor extends AbstractDataProcessor<IncentiveProgram>  {
    private static final String CHANGE_ID = "IncentiveProgramRestaurantSectionsProcessor";

    public IncentiveProgramRestaurantSectionsProcessor() {
        super(IncentiveProgram.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentiveProgram incentiveProgram, ReplicationContext replicationContext) {
        // An empty but non-null sections collection also triggers deletion.
        if (incentiveProgram.getIncentiveType() == IncentiveType.PERSONAL_REVENUE && incentiveProgram.getRestaurantSections() != null) {
            incentiveProgram.setDeleted(true);
            incentiveProgram.setActive(false);
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
