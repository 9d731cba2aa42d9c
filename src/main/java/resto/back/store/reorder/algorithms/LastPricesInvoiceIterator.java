package resto.back.store.reorder.algorithms;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.db.Guid;
import resto.front.User;

/**
 * Находит цены продуктов по фасовкам в последних приходных накладных на склад.
 */
public class LastPricesInvoiceIterator extends LastIncomesInvoiceIterator {

    public LastPricesInvoiceIterator(@Nullable User supplier) {
        super(supplier);
    }

    /**
     * @return для пар склад-продукт, у которых найден приход, — цены по фасовкам (основная единица — {@link Guid#EMPTY})
     */
    @NotNull
    public Map<StoreProductPair, Map<Guid, BigDecimal>> getPrices(@NotNull Date date,
                                                                  @NotNull Collection<StoreProductPair> productsAndStores) {
        // Pairs with no income found are absent from the map rather than mapped to an empty map.
        final Map<StoreProductPair, Map<Guid, BigDecimal>> result = new HashMap<>();
        iterate(date, productsAndStores, new LastIncomeProcessor() {
            @Override
            public boolean process(@NotNull IncomingInvoice invoice, @NotNull IncomingInvoiceItem item, boolean isOlderInterval) {
                final Guid containerId = item.getContainerId() == null ? Guid.EMPTY : item.getContainerId();
                // putIfAbsent keeps the first price seen for each container, so the iteration
                // order decides the price. For example, a 1 kg container at 100 followed by a
                // main-unit item at 90 gives {container: 100, EMPTY: 90}.
                result.computeIfAbsent(new StoreProductPair(item.getStore(), item.getProduct()), pair -> new HashMap<>())
                        .putIfAbsent(containerId, item.getPrice());
                return true;
            }

            @Override
            public boolean processCache(@NotNull StoreProductPair storeProductPair) {
                // цены не кэшируются: накладные просматриваются всегда
                return false;
            }

            @Override
            public void filterLastIncomeDates(@NotNull Map<StoreProductPair, Date> storeProductDates) {
                // все найденные даты приходов нужны
            }

            @Override
            public void done() {
                // результат уже собран в result
            }
        });
        return result;
    }
}
