/*
 * Supplies the order-number element of a document number. For VAT_INVOICE it returns the invoice's
 * order number as text; it returns "undef" for any other type, a null document or a missing order
 * number. isValueChanged always answers false.
 */
package resto.back.documents.numbering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.vatinvoice.model.AbstractVatInvoice;
import resto.back.vatinvoice.model.AbstractVatInvoiceItem;

public class OrderNumberProvider implements NumberElementValueProvider {

    @Override
    @NotNull
    public String getValue(@NotNull DocumentType documentType, @Nullable AbstractDocument<?> document) {

        if(documentType == DocumentType.VAT_INVOICE) {
            // The cast assumes that a VAT_INVOICE document is an AbstractVatInvoice; a null
            // document passes through the cast and is handled below.
            AbstractVatInvoice<? extends AbstractVatInvoiceItem> invoice = (AbstractVatInvoice<? extends AbstractVatInvoiceItem>)document;
            if(invoice == null || invoice.getOrderNumber() == null) {
                return "undef";
            } else {
                return String.valueOf(invoice.getOrderNumber());
            }
        }

        return "undef";
    }

    @Override
    public boolean isValueChanged(@Nullable AbstractDocument<?> prevDoc, @NotNull AbstractDocument<?> currentDoc) {
        // Never reports a change, whatever documents are compared.
        return false;
    }
}
