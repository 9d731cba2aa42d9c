/*
 * Copies a VatInvoice's document number and customer id into a plain data class when it is
 * constructed.
 */
package resto.back.vatinvoice.dto;

import org.jetbrains.annotations.NotNull;

import resto.back.vatinvoice.model.VatInvoice;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Document number and customer id of a {@link VatInvoice}
 */
@DataClass
public class OrderVatInvoiceCustomerDto {
    @NotNull private String documentNumber;
    @NotNull private Guid customerId;

    /**
     * Leaves both fields null until the setters run.
     */
    protected OrderVatInvoiceCustomerDto() { }

    /**
     * Reads the two values only once, so later reassignments on the invoice do not show up here.
     */
    public OrderVatInvoiceCustomerDto(@NotNull VatInvoice invoice) {
        documentNumber = invoice.getDocumentNumber();
        customerId = invoice.getCustomerId();
    }

    @NotNull
    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(@NotNull String documentNumber) {
        this.documentNumber = documentNumber;
    }

    @NotNull
    public Guid getCustomerId() {
        return customerId;
    }

    public void setCustomerId(@NotNull Guid customerId) {
        this.customerId = customerId;
    }
}
