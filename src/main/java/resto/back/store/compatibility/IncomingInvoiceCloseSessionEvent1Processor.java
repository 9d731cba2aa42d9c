/*
 * After an incoming invoice is saved during import onto a chain, saves an editable deep copy of it
 * if it is an automatic, non-editable invoice whose session is already closed. Otherwise the base
 * behaviour runs. It shares its change id with IncomingInvoiceCloseSessionEvent2Processor, which
 * covers the case where the close-session event arrives after the invoice.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.CloseSessionEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.store.IncomingInvoice;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

/**
 * При импорте накладных на чейн сохраняет редактируемую копию автоматической накладной, если её смена уже закрыта
 */
@MultipleChangeIdUsage(usageCount = 2)
public class IncomingInvoiceCloseSessionEvent1Processor extends AbstractDataProcessor<IncomingInvoice> {

    public IncomingInvoiceCloseSessionEvent1Processor() {
        super(IncomingInvoice.class);
    }

    @Override
    public void afterEntitySavedOrUpdated(@NotNull IncomingInvoice invoice, ReplicationContext replicationContext) {
        // The copy logic applies only while importing on a chain; in every other context the base
        // hook runs instead.
        if (isImportingOnChain(replicationContext)) {
            Guid sessionId = invoice.getSessionId();
            // Only automatic invoices that are not yet editable and that belong to a session
            // qualify.
            if (!invoice.isAutomatic() || invoice.isEditable() || invoice.getSessionId() == null)
                return;

            CloseSessionEvent cse = RestoServiceLocator.get(CloseSessionEventsDao.class).getBySessionId(sessionId);
            // Nothing is copied if no close-session event exists for the session or if the event
            // is not closed.
            if (cse == null || !cse.isClosed())
                return;

            // The copy is marked editable and saved with the original's status, so the source
            // invoice stays non-editable.
            IncomingInvoice copy = XMLConverter.INSTANCE.deepClone(invoice, false);
            copy.setEditable(true);
            copy.saveWithStatus(copy.getStatus());
        } else {
            super.afterEntitySavedOrUpdated(invoice, replicationContext);
        }
    }

    @Override
    public String getChangeId() {
        // Shared with the second processor, as declared by usageCount = 2 on the annotation.
        return "IncomingInvoiceCloseSessionEventProcessor";
    }
}
