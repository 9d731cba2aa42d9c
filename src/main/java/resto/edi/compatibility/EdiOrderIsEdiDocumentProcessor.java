package resto.edi.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.edi.documents.EdiOrderDocument;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Обработчик <b>EdiOrderIsEdiDocumentProcessor</b> изменения
 * системы логической репликации. Обрабатывает объекты типа {@link EdiOrderDocument}:
 * при импорте помечает документы с заполненным ediId как EDI-документы,
 * при экспорте не реплицирует документы с ediId, не помеченные как EDI-документы.
 *
 */
public class EdiOrderIsEdiDocumentProcessor extends AbstractDataProcessor<EdiOrderDocument> {

    protected EdiOrderIsEdiDocumentProcessor() {
        super(EdiOrderDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull EdiOrderDocument orderDocument,
                                                          ReplicationContext ctx) {
        if (isImportingOnChain(ctx)) {
            // On import a filled ediId alone is enough to mark the document as EDI; a null ediId
            // leaves the flag as received.
            if (orderDocument.getEdiId() != null) {
                orderDocument.setIsEdiDocument(true);
            }
            return EntityReplicationAction.REPLICATE;
        } else if (isExportingOnChain(ctx)) {
            boolean isEdiDocument = orderDocument.getEdiId() != null;
            // Documents that carry an ediId but are not flagged as EDI are held back on export;
            // documents without ediId always pass.
            if(isEdiDocument && !orderDocument.isEdiDocument()) {
                return EntityReplicationAction.NOT_REPLICATE;
            }
            return EntityReplicationAction.REPLICATE;
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "EdiOrderIsEdiDocumentProcessor";
    }

}
