/*
 * Records the last incoming invoice amount per store and product while invoices are walked, and
 * keeps a process-wide cache of such amounts. Each processed invoice item overwrites the result
 * entry for its store and product, so the entry ends up holding the item processed last. Items
 * flagged as outside the period also go into the static cache, where the first value per key is
 * kept. processCache then fills result entries from that cache without reading any invoices.
 */
package resto.back.store.reorder.algorithms;

import com.google.common.base.Supplier;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.front.User;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public class LastAmountsIncomeProcessor implements LastIncomeProcessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    public static final Map<LastIncomeKey, Pair<User, BigDecimal>> LAST_INCOME_AMOUNTS_CACHE = new ConcurrentHashMap<>();

    @Nullable
    private final User supplier;
    @NotNull
    private final Map<StoreProductPair, Pair<User, BigDecimal>> resultAmounts;

    public LastAmountsIncomeProcessor(@Nullable User supplier,
                                      @NotNull Map<StoreProductPair, Pair<User, BigDecimal>> resultAmounts) {
        this.supplier = supplier;
        this.resultAmounts = resultAmounts;
    }

    @Override
    public boolean process(@NotNull IncomingInvoice invoice, @NotNull IncomingInvoiceItem item, boolean isOutsidePeriod) {
        LastIncomeKey key = new LastIncomeKey(item.getProduct(), item.getStore(), supplier);
        resultAmounts.put(new StoreProductPair(item.getStore(), item.getProduct()), new Pair<>(invoice.getSupplier(), item.getAmount()));
        if (isOutsidePeriod) {
            // putIfAbsent keeps the first cached value for a key, so later calls never replace it.
            LAST_INCOME_AMOUNTS_CACHE.putIfAbsent(key, new Pair<>(invoice.getSupplier(), item.getAmount()));
        }

        trace(() -> String.format("%s -> %s, %s %s", key, item.getAmount(), invoice.getSupplier(), isOutsidePeriod ? "+ cache" : ""));
        // Every item is reported as handled.
        return true;
    }

    @Override
    public boolean processCache(@NotNull StoreProductPair storeProductPair) {
        LastIncomeKey key = new LastIncomeKey(storeProductPair.getProduct(), storeProductPair.getStore(), supplier);
        Pair<User, BigDecimal> supplierAmountPair = LAST_INCOME_AMOUNTS_CACHE.get(key);
        // On a miss the result map is left unchanged and false goes back to the caller.
        if (supplierAmountPair == null) {
            trace(() -> String.format("Not found in cache: %s", key));
            return false;
        }

        trace(() -> String.format("Found in cache: %s -> %s, %s", key, supplierAmountPair.getSecond(), supplierAmountPair.getFirst()));
        resultAmounts.put(storeProductPair, new Pair<>(supplierAmountPair.getFirst(), supplierAmountPair.getSecond()));
        return true;
    }

    @Override
    public void filterLastIncomeDates(@NotNull Map<StoreProductPair, Date> lastIncomeDates) {
        // NOP
    }

    @Override
    public void done() {
        // NOP
    }

    /**
     * The message is built only when trace logging is enabled, so the formatting cost is skipped
     * otherwise.
     */
    private static void trace(@NotNull Supplier<String> textSupplier) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(textSupplier.get());
        }
    }
}
