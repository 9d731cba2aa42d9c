/*
 * Collects the last supplier price per product for a foodcost period while an invoice iterator
 * walks incoming invoices. process turns each item dated on or after startDate into a price and
 * supplier. It keeps the first one per product in the caller's result map, and also stores items
 * from outside the period in a static cache shared by all instances. processCache later answers a
 * store-product pair from that cache, and filterLastIncomeDates drops pairs whose last income
 * predates the period.
 */
package resto.back.reports.foodcost;

import com.google.common.base.Supplier;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.StoreProductPair;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.reorder.algorithms.LastIncomeProcessor;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class FoodcostIncomeProcessorLastPrices implements LastIncomeProcessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Shared between instances: prices found outside the processed period
    @NotNull
    private static final Map<Product, SupplierPrice> CACHE = new ConcurrentHashMap<>();

    @NotNull
    private final Date startDate;
    @NotNull
    private final Map<Product, SupplierPrice> resultLastPrices;

    public FoodcostIncomeProcessorLastPrices(@NotNull final Date startDate,
                                             @NotNull final Map<Product, SupplierPrice> resultLastPrices) {
        this.startDate = DateUtils.copyDate(startDate);
        this.resultLastPrices = resultLastPrices;
    }

    @Override
    public boolean process(@NotNull IncomingInvoice invoice,
                           @NotNull IncomingInvoiceItem item,
                           boolean isOutsidePeriod) {
        // The check is strict: an invoice dated exactly at startDate is used, while one a moment
        // earlier only gets a trace line.
        if (invoice.getDateIncoming().before(startDate)) {
            trace(() -> String.format("Not found price for %s", item.getProduct()));
            return true;
        } else {
            final SupplierPrice priceAndSupplier = new FoodcostSupplierPrice(FoodcostBuilder.getPricePerUnit(item), item.getInvoice().getSupplier());

            trace(() -> String.format("Found price: %s -> %s, %s",
                    item.getProduct(),
                    priceAndSupplier.getPricePerUnit(),
                    priceAndSupplier.getSupplier()));

            // putIfAbsent keeps the first price met for a product, so later items for that product
            // in the same run do not replace it.
            resultLastPrices.putIfAbsent(item.getProduct(), priceAndSupplier);

            if (isOutsidePeriod) {
                // Only out-of-period prices enter the shared cache, and putIfAbsent keeps the
                // first cached price for each product.
                CACHE.putIfAbsent(item.getProduct(), priceAndSupplier);
            }
            return true;
        }
    }

    @Override
    public boolean processCache(@NotNull StoreProductPair productStorePair) {
        final Product product = productStorePair.getProduct();
        final SupplierPrice priceAndSupplier = CACHE.get(product);
        // Returning false tells the caller the cache had nothing; on a hit, the cached price
        // overwrites any value already in the result.
        if (priceAndSupplier == null) {
            trace(() -> String.format("Not found in cache: %s", product));
            return false;
        } else {
            trace(() -> String.format("Found in cache: %s -> %s, %s", product, priceAndSupplier.getPricePerUnit(), priceAndSupplier.getSupplier()));
            resultLastPrices.put(product, priceAndSupplier);
            return true;
        }
    }

    @Override
    public void filterLastIncomeDates(@NotNull final Map<StoreProductPair, Date> lastIncomeDates) {
        final Map<StoreProductPair, Date> filteredPairs = lastIncomeDates.entrySet()
                .stream()
                .filter(pair -> !pair.getValue().before(startDate))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // The map is changed in place rather than replaced, so the caller's reference sees only
        // the pairs dated at or after startDate.
        lastIncomeDates.clear();
        lastIncomeDates.putAll(filteredPairs);
    }

    @Override
    public void done() {
    }

    /**
     * The message is built only when trace logging is on, so String.format costs nothing
     * otherwise.
     */
    private static void trace(Supplier<String> textSupplier) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(textSupplier.get());
        }
    }
}
