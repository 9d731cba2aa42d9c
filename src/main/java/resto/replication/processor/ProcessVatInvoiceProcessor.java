/*
 * Marks every VAT invoice still in NEW status as PROCESSED before it is replicated, in any
 * context. Invoices in other statuses are left as they are, and all of them are replicated.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.back.vatinvoice.model.VatInvoice;
import resto.replication.ReplicationContext;

public class ProcessVatInvoiceProcessor extends AbstractDataProcessor<VatInvoice>{

    /**
     * The constructor is protected, so instances come only from this package or from subclasses.
     */
    protected ProcessVatInvoiceProcessor() {
        super(VatInvoice.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull VatInvoice entity, ReplicationContext ctx) {
        if (entity.getStatus() == DocumentStatus.NEW) {
            entity.setStatus(DocumentStatus.PROCESSED);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ProcessVatInvoiceProcessor";
    }
}
