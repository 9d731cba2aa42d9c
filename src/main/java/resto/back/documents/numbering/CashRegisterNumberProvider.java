/*
 * Supplies the cash register number as text for document numbering. Only a VAT invoice that
 * carries a register number gives a real value; every other case gives "undef", and the value
 * never counts as changed.
 */
package resto.back.documents.numbering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.vatinvoice.model.AbstractVatInvoice;
import resto.back.vatinvoice.model.AbstractVatInvoiceItem;

public class CashRegisterNumberProvider implements NumberElementValueProvider {
    @Override
    @NotNull
    public String getValue(@NotNull DocumentType documentType, @Nullable AbstractDocument<?> document) {
        // The cast happens only after the type check, and the invoice may still be null because
        // document is nullable.
        if (documentType == DocumentType.VAT_INVOICE) {
            AbstractVatInvoice<? extends AbstractVatInvoiceItem> invoice =
                    (AbstractVatInvoice<? extends AbstractVatInvoiceItem>) document;
            if (invoice != null && invoice.getCashRegisterNumber() != null) {
                return String.valueOf(invoice.getCashRegisterNumber());
            }
        }
        return "undef";
    }

    @Override
    public boolean isValueChanged(@Nullable AbstractDocument<?> prevDoc,
                                  @NotNull AbstractDocument<?> currentDoc) {
        // Always false, so this element never marks a document's number as changed.
        return false;
    }
}
