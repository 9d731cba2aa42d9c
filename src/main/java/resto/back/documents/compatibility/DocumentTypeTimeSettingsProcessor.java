/*
 * Filters the per-document-type default times inside a Corporation's document settings during
 * replication. The inherited filter decides first. Only when it answers REPLICATE and the source
 * is a chain node are the excluded types stripped from the defaultDocumentTimes map, which is then
 * replaced in the entity itself.
 */
package resto.back.documents.compatibility;

import com.google.common.base.Predicates;
import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.store.DefaultDocumentTime;
import resto.chain.corporation.Corporation;
import resto.replication.ReplicationContext;
import resto.replication.processor.EntityReplicationAction;

public abstract class DocumentTypeTimeSettingsProcessor extends AbstractDocumentTypeFilterProcessor<Corporation> {

    protected DocumentTypeTimeSettingsProcessor(@NotNull String changeId,
                                                @NotNull DocumentType... documentTypes) {
        super(Corporation.class, changeId, documentTypes);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Corporation corporation, ReplicationContext replicationContext) {
        EntityReplicationAction action = super.processReplicatable(corporation, replicationContext);
        // Null document settings or a null time map leave the corporation unchanged, and so does
        // any action other than REPLICATE; the action is returned as computed.
        if (action == EntityReplicationAction.REPLICATE
                && replicationContext.getSourceTargetPair().getSource().isChainNode()
                && corporation.getDocumentSettings() != null
                && corporation.getDocumentSettings().getDefaultDocumentTimes() != null
        ) {
            // Maps.filterKeys gives a live view over the old map, so it is copied into a new
            // HashMap before being set; e.g. keys {A, B} with A excluded become {B}.
            Map<DocumentType, DefaultDocumentTime> documentTimes = Maps.newHashMap(Maps.filterKeys(
                    corporation.getDocumentSettings().getDefaultDocumentTimes(),
                    Predicates.not(Predicates.in(getExcludedTypes()))));
            corporation.getDocumentSettings().setDefaultDocumentTimes(documentTimes);
        }

        return action;
    }

}
