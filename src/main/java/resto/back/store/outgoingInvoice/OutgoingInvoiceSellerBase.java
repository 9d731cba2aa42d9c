/*
 * Provides the shared selling step for outgoing invoices; subclasses only supply prepareInvoice.
 * The sellOutgoingInvoices function rejects documents that are not outgoing invoices or are
 * deleted. It clones the invoice, attaches a dated copy of the current pricing parameters and
 * validates the number. It then lets the subclass reprice via prepareInvoice and saves. Parameters
 * are read each time the function runs, so setPricingParameters affects later sales.
 */
package resto.back.store.outgoingInvoice;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentValidationResult;
import resto.back.pricing.PricingParameters;
import resto.back.store.OutgoingInvoice;
import resto.core.EntityUtil;

public abstract class OutgoingInvoiceSellerBase implements OutgoingInvoiceSeller {

    /**
     * Параметры для расчета наценки
     */
    @NotNull PricingParameters pricingParameters;
    public final Function<AbstractDocument<?>, DocumentValidationResult> sellOutgoingInvoices;

    protected OutgoingInvoiceSellerBase(@NotNull PricingParameters pricingParameters) {

        // The lambda is built before pricingParameters is assigned, which works because it reads
        // getPricingParameters only when applied.
        sellOutgoingInvoices=
        document->{
            final DocumentValidationResult validationResult;
            // Non-invoice or deleted documents get an invalid result carrying their number, and
            // nothing is saved.
            if (!(document instanceof OutgoingInvoice) || document.getStatus() == DocumentStatus.DELETED) {
                validationResult = new DocumentValidationResult(document.getDocumentNumber(), false);
            } else {
                // All changes are made on a deep clone, so the passed-in document is not modified.
                OutgoingInvoice outgoingInvoice = (OutgoingInvoice) EntityUtil.deepClone(document);
                // The parameters are cloned so that setting this document's date does not alter
                // the shared parameters used for other documents.
                PricingParameters currentPricingParameters = EntityUtil.deepClone(getPricingParameters());
                currentPricingParameters.setDate(document.getDateIncoming());
                validationResult = DocumentService.validateDocumentNumber(outgoingInvoice);
                // A document whose number fails validation is returned without repricing or
                // saving.
                if(validationResult.isValid()) {
                    outgoingInvoice.setPricingParameters(currentPricingParameters);
                    // The flag is reset before the subclass runs, and the cost-price seller sets
                    // it back to true.
                    outgoingInvoice.setRecalculateSumByCost(false);
                    prepareInvoice(outgoingInvoice);
                    // The invoice is saved with its current status kept unchanged.
                    DocumentService.saveDocumentWithStatus(outgoingInvoice, outgoingInvoice.getStatus(), false);
                }
            }
            return validationResult;
        };

        this.pricingParameters = pricingParameters;
    }

    @NotNull
    public PricingParameters getPricingParameters() {
        return pricingParameters;
    }

    public void setPricingParameters(@NotNull PricingParameters pricingParameters) {
        this.pricingParameters = pricingParameters;
    }

    @Override
    public Function<AbstractDocument<?>, DocumentValidationResult> getSellOutgoingInvoicesFunction() {
        return sellOutgoingInvoices;
    }

    protected abstract void prepareInvoice(@NotNull OutgoingInvoice outgoingInvoice);

}
