/*
 * Decides whether a DocumentNumberingState is replicated, based on the document types a concrete
 * subclass passes to its constructor. When the target node is a chain node, the decision is left
 * to the inherited filter. Otherwise the state is dropped only if its own document type is one of
 * the excluded types.
 */
package resto.back.documents.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberingState;
import resto.replication.ReplicationContext;
import resto.replication.processor.EntityReplicationAction;

public abstract class DocumentTypeNumberingStateFilteringProcessor extends AbstractDocumentTypeFilterProcessor<DocumentNumberingState> {
    protected DocumentTypeNumberingStateFilteringProcessor(String changeId, DocumentType... documentTypes) {
        super(DocumentNumberingState.class, changeId, documentTypes);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DocumentNumberingState entity, ReplicationContext replicationContext) {
        // Only the target's chain flag picks the branch; the source node is not looked at here.
        if (replicationContext.getSourceTargetPair().getTarget().isChainNode()) {
            return super.processReplicatable(entity, replicationContext);
        } else {
            // если обновляем с цепи
            return getExcludedTypes().contains(entity.getDocumentType())
                    ? EntityReplicationAction.NOT_REPLICATE : EntityReplicationAction.REPLICATE;
        }
    }
}
