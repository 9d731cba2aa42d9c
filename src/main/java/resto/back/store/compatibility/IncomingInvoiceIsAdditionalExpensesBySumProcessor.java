/*
 * When an invoice is imported onto a chain, sets its by-sum flag for additional expenses from the
 * locally stored invoice with the same id, or to false if none exists. It always returns REPLICATE
 * and does not call the base processReplicatable.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.IncomingInvoice;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Заполнение поля {@link IncomingInvoice#isAdditionalExpensesBySum()}
 * при импорте на чейн
 */
public class IncomingInvoiceIsAdditionalExpensesBySumProcessor extends AbstractDataProcessor<IncomingInvoice> {
    public IncomingInvoiceIsAdditionalExpensesBySumProcessor() {
        super(IncomingInvoice.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull IncomingInvoice invoice, ReplicationContext replicationContext) {
        // Outside chain import, the incoming flag is kept as received.
        if (isImportingOnChain(replicationContext)) {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // The locally stored invoice with the same id is fetched, so an update keeps the local
            // value rather than the replicated one.
            IncomingInvoice originalInvoice = em.get(IncomingInvoice.class, invoice.getId());

            if (originalInvoice != null) {
                invoice.setIsAdditionalExpensesBySum(originalInvoice.isAdditionalExpensesBySum());
            } else {
                // An invoice that does not yet exist locally defaults to false.
                invoice.setIsAdditionalExpensesBySum(false);
            }
        }

        // REPLICATE is returned directly in every case, bypassing the base class decision.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "IncomingInvoiceIsAdditionalExpensesBySumProcessor";
    }
}
