/*
 * Replication filter for internal transfers: a transfer whose source and destination stores both
 * exist but belong to different departments is dropped. Every other transfer goes on to the base
 * processor's decision. Departments are compared with Objects.equals, so two null departments
 * count as the same.
 */
package resto.back.documents.compatibility;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.store.InternalTransfer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Do not replicate internal transfers between stores of different departments.
 */
public class InternalTransferFilter extends AbstractDataProcessor<InternalTransfer> {
    protected InternalTransferFilter() {
        super(InternalTransfer.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull InternalTransfer internalTransfer, ReplicationContext replicationContext) {
        // The null checks on both stores come first. A transfer missing either store is never
        // dropped here and falls through to the base class.
        if (internalTransfer.getStoreTo() != null && internalTransfer.getStoreFrom() != null &&
                !Objects.equals(
                        internalTransfer.getStoreFrom().getDepartment(),
                        internalTransfer.getStoreTo().getDepartment())) {
            return EntityReplicationAction.NOT_REPLICATE;
        }
        return super.processReplicatable(internalTransfer, replicationContext);
    }
}
