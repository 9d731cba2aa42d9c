/*
 * Replication filter that, only when the current edition is a chain, drops partially processable
 * documents that are automatic and not editable. Every other document, and every document outside
 * a chain edition, goes to the base processor's decision.
 */
package resto.back.documents.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.customization.EditionManager;
import resto.front.processing.PartiallyProcessableDocument;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class OpenSessionDocumentsFilter extends AbstractDataProcessor<PartiallyProcessableDocument> {
    protected OpenSessionDocumentsFilter() {
        super(PartiallyProcessableDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull PartiallyProcessableDocument entity, ReplicationContext replicationContext) {
        // The edition check is evaluated last, so the EditionManager singleton is consulted only
        // for automatic, non-editable documents.
        if (entity.isAutomatic() && !entity.isEditable()
                && EditionManager.getInstance().current().isChain()) {
            return EntityReplicationAction.NOT_REPLICATE;
        }
        return super.processReplicatable(entity, replicationContext);
    }
}
