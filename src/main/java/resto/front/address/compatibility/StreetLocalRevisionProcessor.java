/*
 * Replication processor for Street entities. When data is imported on a chain, it refreshes the
 * street's local and global revisions through RevisionHelper. Streets are replicated in every
 * case.
 */
package resto.front.address.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.address.Street;
import resto.replication.ReplicationContext;
import resto.replication.RevisionHelper;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class StreetLocalRevisionProcessor extends AbstractDataProcessor<Street> {
    protected StreetLocalRevisionProcessor() {
        super(Street.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Street street, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            RevisionHelper.updateLocalRevision(street);
            RevisionHelper.updateGlobalRevision(street);
        }
        // This returns REPLICATE directly and does not defer to the base class, so no other
        // condition can hold a street back.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "AddLocalRevisionToStreet";
    }
}
