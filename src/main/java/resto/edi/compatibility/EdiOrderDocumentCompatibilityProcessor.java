/*
 * Decides, for each replicated order document, whether it crosses the replication chain, and
 * rewrites its EDI system on import. The seller is looked up in the local database first, and a
 * missing seller stops replication in either direction. On import, the local seller's EDI system
 * type picks one of two predefined EDI systems to attach to the document. On export, the
 * document's own EDI system type is checked, and any other context replicates the document
 * unchanged. Import is checked before export and every import case returns, so the export branch
 * runs only when not importing.
 */
package resto.edi.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.PredefinedGuids;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.systems.EdiSystem;
import resto.edi.systems.EdiSystemType;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Обработчик <b>EdiOrderDocumentCompatibilityProcessor</b> изменения
 * системы логической репликации данных. Обрабатывает документы типа {@link EdiOrderDocument}.
 * <p/>
 * Назначение обработчика следующее:</p>
 * <ol><li>Документ не реплицируется, если его продавец не найден в базе.</li>
 * <li>При импорте документу проставляется предопределённая EDI-система по типу EDI-системы продавца
 * (Контур или внешняя); при внутренней или неуказанной системе документ не реплицируется.</li>
 * <li>При экспорте реплицируются только документы с EDI-системой Контур или внешней.</li>
 * </ol>
 *
 */
public class EdiOrderDocumentCompatibilityProcessor extends AbstractDataProcessor<EdiOrderDocument> {
    /**
     * The class passed to the base constructor binds this processor to order documents.
     */
    protected EdiOrderDocumentCompatibilityProcessor() {
        super(EdiOrderDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull EdiOrderDocument ediOrderDocument, ReplicationContext replicationContext) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        // Only the seller's id comes from the incoming document; the locally stored seller is what
        // later supplies the EDI system type.
        User seller = entityManager.get(User.class, ediOrderDocument.getSeller().getId());
        if (seller == null) {
            return EntityReplicationAction.NOT_REPLICATE;
        }

        if(isImportingOnChain(replicationContext)) {
            // The type is read from the local seller, not from the document, so on import whatever
            // EDI system the document arrived with is replaced.
            final EdiSystemType ediSystemType = seller.getEdiSystem().getSystemType();
            switch (ediSystemType) {
                case KONTUR_EDI_SYSTEM:
                    EdiSystem konturEdiSystem = entityManager.getStrict(EdiSystem.class, PredefinedGuids.EDI_SYSTEM_KONTUR_GUID.getId());
                    ediOrderDocument.setEdiSystem(konturEdiSystem);
                    return EntityReplicationAction.REPLICATE;
                case EXTERNAL_EDI_SYSTEM:
                    EdiSystem externalEdiSystem = entityManager.getStrict(EdiSystem.class, PredefinedGuids.EDI_SYSTEM_EXTERNAL_API_GUID.getId());
                    ediOrderDocument.setEdiSystem(externalEdiSystem);
                    return EntityReplicationAction.REPLICATE;
                case INTERNAL_EDI_SYSTEM:
                case UNSPECIFIED_EDI_SYSTEM:
                // Internal, unspecified and any other type drop the document; for example, a
                // seller whose type is INTERNAL_EDI_SYSTEM yields NOT_REPLICATE and the document
                // is left unchanged.
                default:
                    return EntityReplicationAction.NOT_REPLICATE;
            }
        }

        if(isExportingOnChain(replicationContext)) {
            // Unlike import, this reads the document's own EDI system, so here the seller lookup
            // only decides whether the document goes on at all.
            final EdiSystemType ediSystemType = ediOrderDocument.getEdiSystem().getSystemType();
            switch (ediSystemType) {
                case KONTUR_EDI_SYSTEM:
                    return EntityReplicationAction.REPLICATE;
                case EXTERNAL_EDI_SYSTEM:
                    return EntityReplicationAction.REPLICATE;
                case INTERNAL_EDI_SYSTEM:
                case UNSPECIFIED_EDI_SYSTEM:
                default:
                    return EntityReplicationAction.NOT_REPLICATE;
            }
        }
        // Reached only when the context is neither importing nor exporting on the chain.
        return EntityReplicationAction.REPLICATE;
    }

    @NotNull
    @Override
    public String getChangeId() {
        // The identifier under which this change is known to the replication framework.
        return "EdiOrderDocumentCompatibilityProcessor2";
    }
}
