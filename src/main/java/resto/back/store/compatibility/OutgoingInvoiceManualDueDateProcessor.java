/*
 * Replication processor for outgoing invoices that works only during a chain import, as
 * isImportingOnChain reports it. There it replaces the incoming manual-due-date flag with the
 * value already stored locally for the same id, or with false when no local copy exists. Every
 * invoice is replicated.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.OutgoingInvoice;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class OutgoingInvoiceManualDueDateProcessor extends AbstractDataProcessor<OutgoingInvoice> {

    public OutgoingInvoiceManualDueDateProcessor() {
        super(OutgoingInvoice.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull OutgoingInvoice invoice, ReplicationContext replicationContext) {
        // Outside a chain import, the flag that arrived with the invoice is kept untouched.
        if (isImportingOnChain(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            OutgoingInvoice originalInvoice = em.get(OutgoingInvoice.class, invoice.getId());
            if (originalInvoice != null) {
                invoice.setManualDueDate(originalInvoice.isManualDueDate());
            } else {
                // An invoice not yet stored locally starts with the flag cleared, whatever the
                // sender set.
                invoice.setManualDueDate(false);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "OutgoingInvoiceManualDueDateProcessor";
    }
}
