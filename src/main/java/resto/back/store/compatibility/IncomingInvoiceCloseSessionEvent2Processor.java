/*
 * When a closed close-session event is imported onto a chain, finds the automatic, non-editable
 * incoming invoices of that session and saves an editable deep copy of each. Candidates come from
 * the source department's non-editable automatic documents in the current period. It complements
 * IncomingInvoiceCloseSessionEvent1Processor, which handles invoices imported after their session
 * has closed, and shares its change id.
 */
package resto.back.store.compatibility;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentsDao;
import resto.back.sales.CloseSessionEvent;
import resto.back.store.IncomingInvoice;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.XMLConverter;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

/**
 * При импорте закрытой смены на чейн сохраняет редактируемые копии автоматических накладных этой смены
 */
@MultipleChangeIdUsage(usageCount = 2)
public class IncomingInvoiceCloseSessionEvent2Processor extends AbstractDataProcessor<CloseSessionEvent> {

    public IncomingInvoiceCloseSessionEvent2Processor() {
        super(CloseSessionEvent.class);
    }

    @Override
    public void afterEntitySavedOrUpdated(@NotNull CloseSessionEvent cse, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // An event that is not closed triggers no copies.
            if (!cse.isClosed())
                return;

            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // The source must have an RMS department; requireNonNull throws if it does not.
            DepartmentEntity department = Objects.requireNonNull(replicationContext.getSourceTargetPair().getSource().getRmsDepartment());
            // Only documents of the current period for that department are searched, so an invoice
            // from another period is not copied here.
            RestoServiceLocator.get(DocumentsDao.class).getNotEditableAutomaticDocuments(em.getCurrentPeriod(true), department)
                    .stream()
                    .filter(d -> d instanceof IncomingInvoice)
                    .map(d -> (IncomingInvoice) d)
                    .filter(invoice -> invoice.isAutomatic() && !invoice.isEditable() && invoice.getSessionId() != null && Objects.equals(invoice.getSessionId(), cse.getSessionId()))
                    .forEach(invoice -> {
                        // Each matching invoice gets an editable copy saved with its own status;
                        // the original is left non-editable.
                        IncomingInvoice copy = XMLConverter.INSTANCE.deepClone(invoice, false);
                        copy.setEditable(true);
                        copy.saveWithStatus(copy.getStatus());
                    });
        } else {
            // Outside chain import, only the base hook runs.
            super.afterEntitySavedOrUpdated(cse, replicationContext);
        }
    }

    @Override
    public String getChangeId() {
        // Same id as IncomingInvoiceCloseSessionEvent1Processor, as declared by usageCount = 2.
        return "IncomingInvoiceCloseSessionEventProcessor";
    }
}
