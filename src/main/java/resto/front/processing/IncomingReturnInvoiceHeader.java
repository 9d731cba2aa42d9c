/*
 * Header for incoming return invoices that extends the sales header's keys with a processing mode,
 * so two headers match only if the base fields and the mode both agree.
 */
package resto.front.processing;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.back.accounting.Account;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.IncomingReturnedInvoiceProcessingMode;
import resto.back.store.Store;
import resto.config.Conception;
import resto.db.Guid;

public class IncomingReturnInvoiceHeader extends BaseSalesDocumentHeader {

    @NotNull
    private IncomingReturnedInvoiceProcessingMode processingMode;

    public IncomingReturnInvoiceHeader(IncomingReturnedInvoice doc) {
        // Store, revenue account, target account, conception and session id are read from the
        // document, with its default store used as the initial store.
        super(doc.getDateTimeIncoming(), doc.getDefaultStore(), doc.getRevenueAccount(),
                doc.getAccountTo(), doc.getConception(), doc.getSessionId());
        this.processingMode = doc.getProcessingMode();
    }

    public IncomingReturnInvoiceHeader(@NotNull DateTime dateTime,
                                       Store initialStore,
                                       Account initialRevenueAccount,
                                       Account baseDebitAccount,
                                       @Nullable Conception conception,
                                       @NotNull Guid sessionId,
                                       @NotNull IncomingReturnedInvoiceProcessingMode processingMode)
    {
        super(dateTime, initialStore, initialRevenueAccount, baseDebitAccount, conception, sessionId);
        this.processingMode = processingMode;
    }

    @NotNull
    public IncomingReturnedInvoiceProcessingMode getProcessingMode() {
        return processingMode;
    }

    @NotNull
    @Override
    protected List<Object> getHashKeys() {
        // The base keys are copied into a new list before the mode is appended, so the list
        // returned by the base class is left unchanged.
        List<Object> result = new ArrayList<>(super.getHashKeys());
        result.add(processingMode);
        return result;
    }

    @Override
    protected boolean specificEquals(Object other) {
        // The instanceof check comes first, so the cast is reached only for matching types; the
        // mode is compared by reference with ==.
        return (other instanceof IncomingReturnInvoiceHeader) &&
                super.specificEquals(other) &&
                processingMode == ((IncomingReturnInvoiceHeader)other).getProcessingMode();
    }
}
