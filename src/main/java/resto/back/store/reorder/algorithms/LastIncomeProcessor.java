/*
 * Receives, during a walk over incoming invoices, each invoice item together with a flag for the
 * older interval, store and product pairs to resolve from a cache, and the map of last-income
 * dates.
 */
package resto.back.store.reorder.algorithms;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.StoreProductPair;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;

public interface LastIncomeProcessor {

    boolean process(@NotNull IncomingInvoice invoice, @NotNull IncomingInvoiceItem item, boolean isOlderInterval);

    boolean processCache(@NotNull StoreProductPair storeProductPair);

    void filterLastIncomeDates(@NotNull Map<StoreProductPair, Date> storeProductDates);

    void done();
}
