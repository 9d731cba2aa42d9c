/*
 * During replication import on the chain, restores the outgoing invoice and production document
 * links on an incoming automatic-transfer document that arrives without them. It copies these
 * links from the document already stored under the same id. Each link is filled in separately, and
 * only when the incoming link is null and the stored one is not, so incoming links are never
 * replaced. Every path returns REPLICATE, so the document is replicated whether or not links were
 * restored.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.store.AutomaticTransferDocument;
import resto.back.store.OutgoingInvoice;
import resto.back.store.ProductionDocument;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При импорте накладных, которые не содержат отсылки к документам, созданным при автоматическом проведении своих накладных,
 * проставляет на своих местах отсылки на документы, созданные при автоматическом проведении своих накладных -
 * производственный документ и расходную накладную.
 */
public class AutomaticTransferDocumentRestoreExternalProcessor<TDoc extends AbstractDocument & AutomaticTransferDocument> extends AbstractDataProcessor<AutomaticTransferDocument> {

    /**
     * Registers the processor for AutomaticTransferDocument entities.
     */
    public AutomaticTransferDocumentRestoreExternalProcessor() {
        super(AutomaticTransferDocument.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull AutomaticTransferDocument incoming, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // The cast relies on the TDoc bound, which is an AbstractDocument that also implements
            // AutomaticTransferDocument. The stored copy is then looked up by id as an
            // AbstractDocument.
            TDoc incomingDocument = (TDoc) incoming;
            AbstractDocument existingDocument =
                RestoServiceLocator.get(EntityManager.class).get(AbstractDocument.class, incomingDocument.getId());
            // A document with no stored copy has nothing to restore from, so it replicates as it
            // came.
            if (existingDocument != null) {
                // Only a missing link is filled. A link sent in the incoming document wins over
                // the stored one.
                if (incomingDocument.getExternalOutgoingInvoice() == null) {
                    OutgoingInvoice outgoingInvoice = ((AutomaticTransferDocument) existingDocument).getExternalOutgoingInvoice();
                    if (outgoingInvoice != null) {
                        incomingDocument.setExternalOutgoingInvoice(outgoingInvoice);
                        ((AbstractDocument)incomingDocument).setChangeLastModifyNode(false);
                    }
                }
                // Handled on its own, so one link can be restored while the other is kept from the
                // incoming document.
                if (incomingDocument.getExternalProductionDocument() == null) {
                    ProductionDocument productionDocument = ((AutomaticTransferDocument) existingDocument).getExternalProductionDocument();
                    if (productionDocument != null) {
                        incomingDocument.setExternalProductionDocument(productionDocument);
                        ((AbstractDocument)incomingDocument).setChangeLastModifyNode(false);
                    }
                }
            }
        }

        return EntityReplicationAction.REPLICATE;
    }
}
