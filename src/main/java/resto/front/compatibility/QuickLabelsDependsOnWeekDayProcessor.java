/*
 * Adjusts QuickLabels replication for chain exchange. Imports from the chain are always marked as
 * depending on weekday and replicated, exports to the chain are dropped, and every other case goes
 * to the base processor.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.setup.QuickLabels;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class QuickLabelsDependsOnWeekDayProcessor extends AbstractDataProcessor<QuickLabels> {

    protected QuickLabelsDependsOnWeekDayProcessor() {
        super(QuickLabels.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull QuickLabels quickLabels, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            quickLabels.setIsDependsOnWeekDay(true);
            // Returns early, so the base processor never handles chain imports.
            return EntityReplicationAction.REPLICATE;

        }

        // Chain export skips every QuickLabels, whatever its content.
        if (isExportingOnChain(replicationContext)) {
            return EntityReplicationAction.NOT_REPLICATE;
        }

        return super.processReplicatable(quickLabels, replicationContext);
    }

    @Override
    public String getChangeId() {
        return "QuickLabelsDependsOnWeekDay";
    }
}
