/*
 * Rewrites incentive programs that arrive from a chain node on a chain edition, and always returns
 * REPLICATE. Monthly revenue calculation is cleared together with its KPI type. Informational,
 * subordinate or monthly-revenue programs are also detached from their main program and stored as
 * deleted and inactive. A blank comment is filled with the program's name.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.customization.EditionManager;
import resto.incentive.IncentiveProgram;
import resto.incentive.RevenueCalculationType;
import resto.replication.ReplicationContext;

public class IncentiveProgram3CompatibilityProcessor extends AbstractDataProcessor<IncentiveProgram> {

    public static final String CHANGE_ID = "IncentiveProgram3CompatibilityProcessor";

    public IncentiveProgram3CompatibilityProcessor() {
        super(IncentiveProgram.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentiveProgram program, ReplicationContext replicationContext) {

        EntityReplicationAction action = EntityReplicationAction.REPLICATE;

        // Only for programs received from a chain node on a chain edition
        if (EditionManager.getInstance().current().isChain() && replicationContext.getSourceTargetPair().getSource().isChainNode()) {
            if (program.getRevenueCalculationType() == RevenueCalculationType.MONTH) {
                program.setRevenueCalculationType(null);
                program.setRevenueKpiType(null);
            }

            if (program.isInformational() || program.getMainProgram() != null || program.isRevenueMonthly()) {
                program.setRevenueCalculationType(null);
                program.setRevenueKpiType(null);
                program.setMainProgram(null);
                program.setDeleted(true);
                program.setActive(false);
            }

            // StringUtils.hasText treats null, empty and whitespace-only comments as missing.
            if (!StringUtils.hasText(program.getComment())) {
                program.setComment(program.getName());
            }
        }

        // Deletion is expressed through setDeleted on the program, not through the returned
        // action, which stays REPLICATE.
        return action;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
