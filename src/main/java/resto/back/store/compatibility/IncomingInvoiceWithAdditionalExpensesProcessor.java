/*
 * While exporting to a chain, rejects any incoming invoice that has additional expenses by
 * throwing a displayable error that names the document number and its incoming date. Invoices
 * without additional expenses, and any other replication direction, go on to the base processor.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.store.IncomingInvoice;
import resto.localization.generated.RestoServerResources;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

/**
 * Запрещает экспорт на чейн приходных накладных с дополнительными расходами.
 */
public class IncomingInvoiceWithAdditionalExpensesProcessor extends AbstractDataProcessor<IncomingInvoice> {
    protected IncomingInvoiceWithAdditionalExpensesProcessor() {
        super(IncomingInvoice.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncomingInvoice entity, ReplicationContext replicationContext) {
        // The check applies only to export onto a chain; imports and other targets pass through.
        if (isExportingOnChain(replicationContext)) {
            if (entity.hasAdditionalExpenses()){
                String documentNumber = entity.getDocumentNumber();
                // The incoming date is formatted with the shared date format so it can be shown in
                // the message.
                String documentDateIncoming = DateUtils.DATE_FORMAT.format(entity.getDateIncoming());
                // Throwing aborts the replication of this invoice, and the user sees the localized
                // message with the number and date.
                throw DisplayableException.error(RestoServerResources.IncomingInvoiceWithAdditionalExpenses,
                        documentNumber, documentDateIncoming);
            }
        }

        // Invoices that pass the check get the base class's replication action.
        return super.processReplicatable(entity, replicationContext);
    }


    @Override
    public String getChangeId() {
        // The change id is the same as the class name.
        return "IncomingInvoiceWithAdditionalExpensesProcessor";
    }
}
