/*
 * When exporting on chain, marks incentive programs that filter by payment types as deleted, then
 * lets the base processor choose the action.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.incentive.IncentiveProgram;
import resto.replication.ReplicationContext;

/**
 * Фильтрует программы мотивации со способами оплаты для обеспечения совместимости
 */
public class IncentiveProgramPaymentTypeCompatibilityFilter extends AbstractDataProcessor<IncentiveProgram> {

    /**
     * Returned by getChangeId as this processor's change identifier.
     */
    public static final String CHANGE_ID = "IncentiveProgramPaymentTypeCompatibilityFilter";

    public IncentiveProgramPaymentTypeCompatibilityFilter() {
        super(IncentiveProgram.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentiveProgram program, ReplicationContext replicationContext) {
        // Programs without payment type filtering, and every other direction, pass with the
        // deleted flag untouched.
        if (isExportingOnChain(replicationContext) && program.isFilteringByPaymentTypes()) {
            program.setDeleted(true);
        }
        return super.processReplicatable(program, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
