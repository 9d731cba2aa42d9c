/*
 * Header for incoming invoices that adds supplier and store to the DocumentHeader keys, so headers
 * match only when both agree.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import resto.back.store.Store;
import resto.db.Guid;
import resto.front.User;

public class IncomingInvoiceHeader extends DocumentHeader {

    private final User supplier;
    private final Store store;

    public IncomingInvoiceHeader(DateTime dateTime, Guid sessionId, User supplier, Store store) {
        // No conception is passed, so invoice headers carry a null conception.
        super(dateTime, null, sessionId);
        this.supplier = supplier;
        this.store = store;
    }

    @NotNull
    public User getSupplier() {
        return supplier;
    }

    @NotNull
    public Store getStore() {
        return store;
    }

    @NotNull
    @Override
    protected List<Object> getHashKeys() {
        // Supplier and store together form the hash keys, mirroring specificEquals.
        return Arrays.asList(supplier, store);
    }

    @Override
    protected boolean specificEquals(Object other) {
        if (!(other instanceof IncomingInvoiceHeader))
            return false;

        IncomingInvoiceHeader otherHeader = (IncomingInvoiceHeader) other;
        // Objects.equal compares null-safely, so null fields on both sides count as equal.
        return Objects.equal(getSupplier(), otherHeader.getSupplier())
            && Objects.equal(getStore(), otherHeader.getStore());
    }
}
