/*
 * Reconciles the automatic flag of incoming ManualOrAutomaticDocument instances, using their
 * operational-day binding and the local copy. Documents of other types pass untouched, and every
 * path returns REPLICATE.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentsDao;
import resto.back.store.ManualOrAutomaticDocument;
import resto.replication.ReplicationContext;

public class DocumentsOperationalDayBackCompatibilityProcessor extends AbstractDataProcessor<AbstractDocument> {
    private DocumentsDao documentsDao;

    public DocumentsOperationalDayBackCompatibilityProcessor(DocumentsDao documentsDao) {
        super(AbstractDocument.class);
        this.documentsDao = documentsDao;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AbstractDocument abstractDocument, ReplicationContext context) {

        // Only ManualOrAutomaticDocument instances carry the automatic flag, so any other document
        // returns early without a DAO call.
        if (!(abstractDocument instanceof ManualOrAutomaticDocument))
            return EntityReplicationAction.REPLICATE;

        ManualOrAutomaticDocument document = (ManualOrAutomaticDocument) abstractDocument;
        if (document.isBoundToOperationalDay()) {
            //документы, привязанные к оперативному дню, считаются автоматическими
            document.setAutomatic(true);
        } else {
            //признак автоматического документа берём из локальной копии документа
            ManualOrAutomaticDocument localDocument = (ManualOrAutomaticDocument) documentsDao.getDocument(abstractDocument.getClass(), abstractDocument.getId());
            // The lookup uses the incoming document's runtime class and id. A document not yet
            // stored locally gives null and keeps the automatic value it arrived with.
            if (localDocument != null) {
                document.setAutomatic(localDocument.isAutomatic());
            }
        }

        return EntityReplicationAction.REPLICATE;
    }
}
