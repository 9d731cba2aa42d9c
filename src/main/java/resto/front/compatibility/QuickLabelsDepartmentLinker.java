/*
 * On chain import, assigns QuickLabels that have no department to the RMS department of the
 * replication source, then defers to the base processing.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.front.setup.QuickLabels;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class QuickLabelsDepartmentLinker extends AbstractDataProcessor<QuickLabels> {

    public QuickLabelsDepartmentLinker() {
        super(QuickLabels.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull QuickLabels labels, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // The department comes from the source side of the context's source-target pair, so
            // unassigned labels become linked to the sending side's department.
            DepartmentEntity department = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();

            // Labels that already carry a department keep it unchanged.
            if (labels.getDepartmentNullable() == null) {
                labels.setDepartment(department);
            }
        }

        return super.processReplicatable(labels, replicationContext);
    }

    @Override
    public String getChangeId() {
        return QuickLabelsDepartmentLinker.class.getSimpleName();
    }
}
