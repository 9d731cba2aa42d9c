/*
 * Checks item documents for replication: incoming returned invoices in the RETURN_GOOD processing
 * mode are rejected, other incoming returned invoices go through the inherited product-size
 * compatibility processing, and documents of any other type are replicated as they are, without
 * that processing.
 */
package resto.front.processing.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.documents.AbstractDocument;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.IncomingReturnedInvoiceProcessingMode;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ReplicationContext;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

public class ProductSizeIncomingReturnedInvoiceItemProcessor extends ProductSizeDocumentItemCompatibilityProcessor {
    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AbstractDocument entity, ReplicationContext replicationContext) {
        // Only incoming returned invoices get the mode check and the parent processing; the parent
        // is never consulted for other document kinds.
        if (entity instanceof IncomingReturnedInvoice) {
            IncomingReturnedInvoice doc = (IncomingReturnedInvoice) entity;
            if (doc.getProcessingMode() == IncomingReturnedInvoiceProcessingMode.RETURN_GOOD) {
                // The error carries the document number, its incoming date formatted with
                // DateUtils.DATE_FORMAT and the localized mode name for display, plus a log text
                // saying this mode may not be replicated to a server that has not been upgraded.
                throw DisplayableException.message(RestoServerErrors.Replication_cant_send_IncomingReturnedInvoiceProcessingUnsupportedProcessingMode,
                              new Object[] {doc.getDocumentNumber(), DateUtils.DATE_FORMAT.format(doc.getDateIncoming()), LocalizationUtil.getEnumName(doc.getProcessingMode())})
                                      .format("Replication of IncomingReturnedInvoice with processing mode %s to not upgraded RMS server is prohibited. Upgrade RMS or change processing mode. Document: %s",
                                              doc.getProcessingMode(), doc);
            }
            return super.processReplicatable(entity, replicationContext);
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        // The change id is a literal string equal to the class's simple name, so renaming the
        // class leaves it unchanged.
        return "ProductSizeIncomingReturnedInvoiceItemProcessor";
    }
}
