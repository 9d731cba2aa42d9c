/*
 * Replication processor for invoice documents that, on import to the chain, fills in each item's
 * missing price without VAT by calling the item's own recompute method. Items that already have a
 * value are left alone. The document itself is always replicated; unlike the other processors
 * here, it does not defer to the base class's decision.
 */
package resto.back.documents.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractInvoiceItem;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * When importing on chain, recomputes the price without VAT of the items
 * for which {@link AbstractInvoiceItem#getPriceWithoutNdsNullable()} is null.
 */
public class PriceWithoutNdsProcessor<TItem extends AbstractInvoiceItem> extends AbstractDataProcessor<AbstractInvoiceDocument<TItem>> {
    protected PriceWithoutNdsProcessor() {
        // The raw class cast is needed because a class literal cannot carry the TItem type
        // argument.
        super((Class) AbstractInvoiceDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AbstractInvoiceDocument<TItem> document, ReplicationContext ctx) {
        if (isImportingOnChain(ctx)) {
            Iterable<TItem> items = document.getItems();
            for (AbstractInvoiceItem<?> item : items) {
                AbstractInvoiceItem invoiceItem = item;

                if (invoiceItem.getPriceWithoutNdsNullable() == null) {
                    invoiceItem.recomputeAndUpdatePriceWithoutNds();
                }
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "PriceWithoutNdsProcessor";
    }

}
