/*
 * Replication processor that drops budget plan items arriving at a chain without a counter
 * account, logging a warning with the item id, and lets all others through.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.budget.BudgetPlanItem;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

public class BudgetPlanItemFilter extends AbstractDataProcessor<BudgetPlanItem> {

    private static final RestoLogger LOG = RestoLogger.getLogger(BudgetPlanItemFilter.class);

    public BudgetPlanItemFilter() {
        super(BudgetPlanItem.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(
            @NotNull BudgetPlanItem entity,
            ReplicationContext replicationContext) {

        // Only imports onto a chain are checked; items in any other direction pass even without a
        // counter account.
        if (
                isImportingOnChain(replicationContext) &&
                        entity.getCounterAccount() == null
                ) {
            LOG.warn(String.format("Skip import BudgetPlanItem refers to an invalid BudgetPlanItemAccount %s",
                    entity.getId()));
            return EntityReplicationAction.NOT_REPLICATE;
        }


        return EntityReplicationAction.REPLICATE;
    }
}
