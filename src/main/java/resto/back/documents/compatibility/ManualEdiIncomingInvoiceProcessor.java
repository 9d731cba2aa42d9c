/*
 * Replication processor that lets incoming EDI invoices without an EDI identifier travel to the
 * chain and back. On export to the chain it fills a null currency with an empty string, and a null
 * identifier with a placeholder built from the invoice's own id and incoming date. On import it
 * reverses both, recognizing the placeholder because its number equals the invoice id. Both
 * branches change the invoice in place before the base processor decides.
 */
package resto.back.documents.compatibility;

import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;

import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiInvoiceStatus;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * При экспорте в сеть заполняем пустое поле EdiID фиктивным значением,
 * при импорте убираем фиктивное значение и переводим документ из состояния
 * "Ожидает отправки" (TO_SEND) в PROCESSED.
 */
public class ManualEdiIncomingInvoiceProcessor extends AbstractDataProcessor<EdiIncomingInvoice> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String CHANGE_ID = "ManualEdiIncomingInvoiceProcessor";

    protected ManualEdiIncomingInvoiceProcessor() {
        super(EdiIncomingInvoice.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull EdiIncomingInvoice invoice, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            // Пустая строка вместо null в поле currency
            if (invoice.getCurrency() == null) {
                invoice.setCurrency("");
            }
            // Placeholder example: an invoice with id X gets an identifier whose number is the
            // string form of X, so the import branch can later match it by equality and clear it.
            if (invoice.getEdiId() == null) {
                invoice.setEdiId(new EdiDocumentIdentifier(invoice.getId().toString(), invoice.getDateIncoming()));
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Set dummy konturId(%s) to invoice %s for replicating to obsolete RMS", invoice.getEdiId(), invoice));
                }
            }
        }
        if (isImportingOnChain(replicationContext)) {
            // Both null and the empty string become null, undoing the export substitution. An
            // invoice whose currency really was an empty string also ends up null.
            if (Strings.isNullOrEmpty(invoice.getCurrency())) {
                invoice.setCurrency(null);
            }
            if (invoice.getEdiId() != null && invoice.getEdiId().getNumber().equals(invoice.getId().toString())) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Returning konturId=null from dummy konturId(%s) to invoice %s", invoice.getEdiId(), invoice));
                }
                invoice.setEdiId(null);

                // Only TO_SEND is promoted, and only when the placeholder was found; any other
                // status is left as it was.
                if (invoice.getProcessingStatus() == EdiInvoiceStatus.TO_SEND) {
                    invoice.setProcessingStatus(EdiInvoiceStatus.PROCESSED);
                }
            }
        }
        return super.processReplicatable(invoice, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
