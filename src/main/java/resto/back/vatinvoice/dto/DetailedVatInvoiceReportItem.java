/*
 * Holds one report row that pairs a DetailedVatInvoice with its Customer and a storned flag. It is
 * built through the full constructor, or through the no-argument constructor followed by the
 * setters.
 */
package resto.back.vatinvoice.dto;

import org.jetbrains.annotations.NotNull;

import resto.back.vatinvoice.model.DetailedVatInvoice;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.customer.Customer;

@DataClass
public class DetailedVatInvoiceReportItem {

    @NotNull private DetailedVatInvoice invoice;
    @NotNull private Customer customer;
    /**
     * Defaults to false when the no-argument constructor is used.
     */
    private boolean storned;

    /**
     * Leaves invoice and customer null despite their NotNull marks, so both getters return null
     * until the setters run.
     */
    @ConstructorWithoutArgs
    protected DetailedVatInvoiceReportItem() {
        invoice = null;
        customer = null;
    }

    public DetailedVatInvoiceReportItem(@NotNull DetailedVatInvoice invoice, @NotNull Customer customer, boolean storned) {
        this.invoice = invoice;
        this.customer = customer;
        this.storned = storned;
    }

    @NotNull
    public DetailedVatInvoice getInvoice() {
        return invoice;
    }

    public void setInvoice(@NotNull DetailedVatInvoice invoice) {
        this.invoice = invoice;
    }

    @NotNull
    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(@NotNull Customer customer) {
        this.customer = customer;
    }

    public boolean isStorned() {
        return storned;
    }

    public void setStorned(boolean storned) {
        this.storned = storned;
    }

    @Override
    public String toString() {
        // Uses the runtime simple class name, so a subclass prints its own name.
        return String.format("%s{invoice=%s, customer=%s, storned=%s}", getClass().getSimpleName(), invoice, customer, storned);
    }
}
