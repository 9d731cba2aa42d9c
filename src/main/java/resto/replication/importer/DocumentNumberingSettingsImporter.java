/*
 * Imports document numbering settings by copying a remote record's template and deleted flag onto
 * the local settings for the same document type and corporated entity, rather than storing the
 * remote object. The corporated entity is looked up locally by its class and id, and is stored
 * through mergeSaveOrUpdate when absent, so the settings lookup always gets a local owner.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.documents.numbering.DocumentNumberingSettings;
import resto.chain.corporation.CorporatedEntity;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DocumentNumberingSettingsImporter extends AbstractDataProcessor<DocumentNumberingSettings> {

    private final DocumentNumberManager numberManager;

    private final EntityManager entityManager;

    public DocumentNumberingSettingsImporter(DocumentNumberManager numberManager, EntityManager entityManager) {
        super(DocumentNumberingSettings.class);
        this.numberManager = numberManager;
        this.entityManager = entityManager;
    }

    @NotNull
    @Override
    public EntityReplicationAction processReplicatable(@NotNull DocumentNumberingSettings remoteSettings,
            ReplicationContext replicationContext) {
        CorporatedEntity corporatedEntity = remoteSettings.getCorporatedEntity();
        CorporatedEntity localCorporatedEntity = entityManager.get(corporatedEntity.getClass(), corporatedEntity.getId());
        if (localCorporatedEntity == null) {
            localCorporatedEntity = entityManager.mergeSaveOrUpdate(corporatedEntity);
        }

        DocumentNumberingSettings localSettings = numberManager.getOrCreateSettings(remoteSettings.getDocumentType(),
                localCorporatedEntity);
        // Only the template and the deleted flag are copied from the remote record; any other
        // field keeps the value the local settings already hold.
        localSettings.setTemplate(remoteSettings.getTemplate());
        localSettings.setDeleted(remoteSettings.isDeleted());

        // NOT_REPLICATE stops the remote instance from being replicated as it stands, so the
        // changes exist only on localSettings.
        return EntityReplicationAction.NOT_REPLICATE;
    }
}
