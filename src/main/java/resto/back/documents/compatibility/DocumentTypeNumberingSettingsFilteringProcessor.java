/*
 * Decides whether document numbering settings replicate. When the target is a chain node, the base
 * class decides. Otherwise, settings whose document type is in the excluded set are not replicated
 * and all others are. For example, with the cash order filter, settings for an incoming cash order
 * sent to a non-chain target return NOT_REPLICATE.
 */
package resto.back.documents.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberingSettings;
import resto.replication.ReplicationContext;
import resto.replication.processor.EntityReplicationAction;

/**
 * Класс, предназначенный для фильтрации {@link DocumentNumberingSettings} по типу документа.
 */
public abstract class DocumentTypeNumberingSettingsFilteringProcessor extends AbstractDocumentTypeFilterProcessor<DocumentNumberingSettings> {

    protected DocumentTypeNumberingSettingsFilteringProcessor(String changeId,
                                                              DocumentType... documentTypes) {
        super(DocumentNumberingSettings.class, changeId, documentTypes);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DocumentNumberingSettings entity,
                                                          ReplicationContext replicationContext) {

        if (replicationContext.getSourceTargetPair().getTarget().isChainNode()) {
            return super.processReplicatable(entity, replicationContext);
        }

        // Exclusion is checked against the immutable set built by the base constructor.
        return getExcludedTypes().contains(entity.getDocumentType())
                ? EntityReplicationAction.NOT_REPLICATE
                : EntityReplicationAction.REPLICATE;
    }
}
