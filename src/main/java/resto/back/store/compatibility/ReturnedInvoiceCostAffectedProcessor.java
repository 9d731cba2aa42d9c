/*
 * Blocks export to a chain of a returned invoice whose write-off transaction type is
 * RETURNED_INVOICE_COST_AFFECTED by throwing a displayable error that names the document. Any
 * other invoice, and any export that is not going to a chain, goes on to the base processor
 * unchanged.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.accounting.TransactionType;
import resto.back.store.ReturnedInvoice;
import resto.brand.out.BrandInfo;
import resto.localization.generated.RestoServerResources;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

/**
 * Прерывает выгрузку возвратной накладной с типом транзакции списания RETURNED_INVOICE_COST_AFFECTED,
 * если выгрузка идет в чейн.
 */
public class ReturnedInvoiceCostAffectedProcessor extends AbstractDataProcessor<ReturnedInvoice> {

    private static final String CHANGE_ID = "ReturnedInvoiceCostAffectedProcessor";

    protected ReturnedInvoiceCostAffectedProcessor() {
        super(ReturnedInvoice.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ReturnedInvoice entity,
            ReplicationContext replicationContext) {
        // Both conditions must hold, and the chain check runs first, so the transaction type is
        // read only for chain exports.
        if (isExportingOnChain(replicationContext)
                && entity.getWriteoffTransactionType() == TransactionType.RETURNED_INVOICE_COST_AFFECTED) {
            final String documentNumber = entity.getDocumentNumber();
            // The incoming date is formatted as text with the shared DATE_FORMAT, so the error
            // message can show it next to the document number.
            final String documentDateIncoming = DateUtils.DATE_FORMAT.format(entity.getDateIncoming());
            // Message arguments in order: document number, formatted incoming date, then the
            // server and chain application brand names.
            DisplayableException block = DisplayableException.error(RestoServerResources.ReplicationError_ReturnedInvoiceStoreCostAffected,
                    documentNumber, documentDateIncoming, BrandInfo.SERVER_INSTANCE, BrandInfo.CHAIN_APP_WIN);
            // Throwing, rather than returning an action, ends processing of this entity and
            // propagates the error to the caller.
            throw block;
        }
        // Only reached when the invoice is not blocked.
        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

}
