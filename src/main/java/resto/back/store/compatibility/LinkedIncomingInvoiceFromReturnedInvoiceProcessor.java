/*
 * While importing, records each incoming invoice in the shared CurrentlyUpdatedInvoiceAccessor
 * service, so that other code can see which invoice is being updated. It always lets the invoice
 * replicate.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.CurrentlyUpdatedInvoiceAccessor;
import resto.back.store.IncomingInvoice;
import resto.core.RestoServiceLocator;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При импорте запоминает приходную накладную как обновляемую в данный момент.
 */
@MultipleChangeIdUsage(usageCount = 2)
public class LinkedIncomingInvoiceFromReturnedInvoiceProcessor extends AbstractDataProcessor<IncomingInvoice> {

    protected LinkedIncomingInvoiceFromReturnedInvoiceProcessor() {
        super(IncomingInvoice.class);
    }

    protected EntityReplicationAction processReplicatable(@NotNull IncomingInvoice entity, ReplicationContext ctx) {
        // Export leaves the accessor untouched; each imported invoice replaces the one recorded
        // before.
        if (isImporting(ctx)) {
            RestoServiceLocator.get(CurrentlyUpdatedInvoiceAccessor.class).setIncomingInvoice(entity);
        }
        return EntityReplicationAction.REPLICATE;
    }

    /**
     * The id does not match the class name and is shared, as usageCount = 2 declares.
     */
    public String getChangeId() {
        return "ReturnedInvoiceIncomePriceProcessor";
    }
}
