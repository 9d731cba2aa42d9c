/*
 * Computes reorder rows for a set of product/store pairs and leaves the quantity per row to
 * subclasses through getAmount. calculateReplenishments first stores its arguments in fields and
 * resets the price caches and the result list, so getAmount and the later steps read the current
 * call's date, parameters and pairs. When the user picked no supplier, the latest incoming
 * invoices supply the supplier and amount for each pair; otherwise every pair uses the chosen
 * supplier. Stock on hand may then reduce each amount. Rows are priced from the general price
 * list, then the supplier's price list and, optionally, the last invoice prices.
 */
package resto.back.store.reorder.algorithms;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreBalance;
import resto.back.store.StoreService;
import resto.back.store.pricelist.AbstractIncomingPriceList;
import resto.back.store.pricelist.AbstractIncomingPriceListItem;
import resto.back.store.pricelist.IndependentPriceList;
import resto.back.store.pricelist.IndependentPriceListKey;
import resto.back.store.pricelist.IndependentPriceListTable;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.back.timetable.TimeTable;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.edi.documents.ProductReplenishmentDto;
import resto.front.User;
import resto.rpc.NotTransacted;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;

public abstract class StoreReplenishmentAlgorithm {

    /**
     * Initial container costs for every new row: a single zero price under the Guid.EMPTY key,
     * held read-only and shared by all rows.
     */
    private static final Map<Guid, BigDecimal> MEASURE_UNIT_ZERO_PRICE;
    static {
        Map<Guid, BigDecimal> measureUnitZeroPrice = new HashMap<>();
        measureUnitZeroPrice.put(Guid.EMPTY, BigDecimal.ZERO);
        MEASURE_UNIT_ZERO_PRICE = Collections.unmodifiableMap(measureUnitZeroPrice);
    }

    protected Date date;
    // Если не null, то позиции с поставщиком, указанным в накладной, будут проигнорированы, и для всех позиций
    // будет использован этот поставщик
    @Nullable private User supplierSelectedByUser;
    private boolean useInvoicePrices;
    private boolean excludeZeroAmounts;
    /**
     * Set on each call and left for subclasses to read in getAmount.
     */
    protected AverageAlgorithmParameters averageAlgorithmParameters;

    // Кэш цен поставщиков. Используется для вычисления cost price.
    // [поставщик] => [продукт] => [единица контейнера] => цена
    private Map<User, Map<Product, Map<Guid, BigDecimal>>> supplierPrices = Maps.newHashMap();

    // Аналогично для общего прайс-листа
    private Map<IndependentPriceListKey, Map<Product, Map<Guid, BigDecimal>>> independentPrices = Maps.newHashMap();

    protected Collection<Pair<Product, Store>> productsAndStores;
    /**
     * addResult fills this during a call, and the next call clears it. Callers receive a copy, so
     * clearing it does not touch lists already returned.
     */
    private final Collection<ProductReplenishmentDto> resultReplenishments = Lists.newArrayList();
    private boolean useStoreRemains;

    @NotTransacted
    @NotNull
    public Collection<ProductReplenishmentDto> calculateReplenishments(Date dateArg, @Nullable User supplier,
        Collection<Pair<Product, Store>> productsAndStoresArg,
        boolean excludeZeroAmountsArg, boolean useInvoicePricesArg,
        AverageAlgorithmParameters averageAlgorithmParametersArg, boolean useStoreRemainsArg) {
        this.date = DateUtils.copyDate(dateArg);
        this.supplierSelectedByUser = supplier;
        // Both price caches are reset per call, since they are keyed without date.
        this.supplierPrices = Maps.newHashMap();
        this.independentPrices = Maps.newHashMap();
        this.resultReplenishments.clear();
        this.excludeZeroAmounts = excludeZeroAmountsArg;
        this.useInvoicePrices = useInvoicePricesArg;
        this.averageAlgorithmParameters = averageAlgorithmParametersArg;
        this.productsAndStores = productsAndStoresArg;
        this.useStoreRemains = useStoreRemainsArg;
        // Working copy, so pairs matched by invoices can be removed without changing the caller's
        // collection; whatever remains had no invoice.
        Collection<Pair<Product, Store>> localProductsAndStores = Lists.newArrayList();
        localProductsAndStores.addAll(productsAndStores);

        if (areInvoicesRequired()) {
            // Converts to the store-first key type that the invoice iterator takes; a pair with a
            // null product or store throws NullPointerException here.
            List<StoreProductPair> convertedPairs = productsAndStores.stream()
                .map(p -> new StoreProductPair(Objects.requireNonNull(p.getSecond()), Objects.requireNonNull(p.getFirst()))).collect(Collectors.toList());
            LastAmountsInvoiceIterator iterator = new LastAmountsInvoiceIterator(supplierSelectedByUser);
            Map<StoreProductPair, Pair<User, BigDecimal>> amounts =
                iterator.getAmounts(this.date, convertedPairs);

            // Pairs found in invoices take the invoice's supplier and amount and are priced later.
            // Each is removed from the working copy, matched by Pair equality.
            for (Map.Entry<StoreProductPair, Pair<User, BigDecimal>> pair : amounts.entrySet())  {
                StoreProductPair storeProductPair = pair.getKey();
                Pair<Product, Store> productStorePair = new Pair<>(storeProductPair.getProduct(), storeProductPair.getStore());
                Pair<User, BigDecimal> supplierAmountPair = pair.getValue();
                addResult(productStorePair, supplierAmountPair.getFirst(), supplierAmountPair.getSecond(), true);
                localProductsAndStores.remove(productStorePair);
            }
            if (!localProductsAndStores.isEmpty()) {
                // Pairs with no invoice get the supplier argument, which is null on this branch
                // because invoices are required only when no supplier was selected. They are added
                // with pricing turned off.
                for (Pair<Product, Store> productStorePair : localProductsAndStores)
                    addResult(productStorePair, supplier, null, false);
            }
        } else {
            // A supplier was selected, so every pair uses it with no invoice amount and is priced
            // later.
            for (Pair<Product, Store> productStorePair : localProductsAndStores)
                addResult(productStorePair, supplier, null, true);
        }

        // Pricing runs after all rows exist, so within one call each price list is read at most
        // once per key for the whole batch.
        calculatePrices();
        return Lists.newArrayList(resultReplenishments);
    }

    /**
     * Нужно ли использовать накладные поставки, чтобы определить поставщика данной позиции.
     */
    protected boolean areInvoicesRequired() {
        return supplierSelectedByUser == null;
    }

    /**
     * Получить количество для заказа.
     */
    protected abstract @NotNull BigDecimal getAmount(@NotNull Product product, @NotNull Store store,
                                                     @Nullable User productSupplier, @Nullable BigDecimal invoiceItemAmount);

    /**
     * Вычисляет и устанавливает продуктам цены из общего прайс-листа и прайс-листа поставщика.
     * Позиции без поставщика пропускаются. Цены поставщика переписывают цены из общего прайс-листа.
     * Если параметр #useInvoicePrices == true, позициям, для которых цены так и не определены,
     * проставляются цены из последних накладных.
     */
    private void calculatePrices() {
        for (ProductReplenishmentDto replenishment : resultReplenishments) {
            // если поставщик не указан, то и с ценами поставщиков мы работать не можем, они используют поставщика
            if (replenishment.arePricesDefined() || replenishment.getSupplier() == null) {
                continue;
            }

            // Starts from the row's current costs and overlays the general list first and the
            // supplier list second, so for a container id in both lists the supplier price wins.
            // For example, general {A: 10, B: 12} and supplier {A: 9} give A = 9 and B = 12, and
            // other keys keep their starting values.
            Map<Guid, BigDecimal> prices = Maps.newHashMap(replenishment.getContainerCostsUnmodifiable());

            // Взять общий прайс-лист
            Map<Guid, BigDecimal> independentPrices = getAndCachePrices(replenishment.getProduct(),
                IndependentPriceList.KEY_EMPTY, date, RestoServiceLocator.get(IndependentPriceListTable.class),
                this.independentPrices);

            if (independentPrices != null) {
                prices.putAll(independentPrices);
                replenishment.setArePricesDefined(true);
            }

            // Взять прайс поставщика
            Map<Guid, BigDecimal> supplierPrices = getAndCachePrices(replenishment.getProduct(),
                replenishment.getSupplier(), date, RestoServiceLocator.get(SupplierPriceListTable.class),
                this.supplierPrices);

            if (supplierPrices != null) {
                prices.putAll(supplierPrices);
                replenishment.setArePricesDefined(true);
            }

            // Costs are replaced only when at least one list had the product; otherwise the row
            // keeps its initial costs and stays unpriced for the invoice step.
            if (replenishment.arePricesDefined()) {
                replenishment.setContainerCosts(prices);
            }
        }

        if (!useInvoicePrices)
            return;

        // Найти цены в последних накладных
        List<StoreProductPair> storeProductPairs = resultReplenishments.stream()
            .filter(dto -> !dto.arePricesDefined())
            .map(ProductReplenishmentDto::storeProductPair)
            .collect(Collectors.toList());

        Map<StoreProductPair, Map<Guid, BigDecimal>> prices =
            new LastPricesInvoiceIterator(supplierSelectedByUser).getPrices(date, storeProductPairs);

        for (ProductReplenishmentDto replenishment : resultReplenishments) {
            // Rows missing from the invoice result keep their initial costs and stay unpriced.
            if (!replenishment.arePricesDefined() && prices.containsKey(replenishment.storeProductPair())) {
                replenishment.setContainerCosts(prices.get(replenishment.storeProductPair()));
                replenishment.setArePricesDefined(true);
            }
        }
    }

    /**
     * Returns a product's container prices from the list valid at date for one key. It caches the
     * whole list per key in outPrices as product, then container id, then price. A key with no
     * list is cached as null, and containsKey tells that apart from an uncached key, so the table
     * is queried at most once per key. Returns null when there is no list or the list lacks the
     * product.
     */
    @Nullable
    private static <TKey, TDocItem extends AbstractIncomingPriceListItem, TDoc
        extends AbstractIncomingPriceList<TKey, TDocItem>> Map<Guid, BigDecimal> getAndCachePrices(
        @NotNull Product product,
        @NotNull TKey supplierKey,
        @NotNull Date date,
        @NotNull TimeTable<TKey, TDoc> table,
        @NotNull Map<TKey, Map<Product, Map<Guid, BigDecimal>>> outPrices) {

        if (outPrices.containsKey(supplierKey)) {
            Map<Product, Map<Guid, BigDecimal>> currentSupplierPrices = outPrices.get(supplierKey);
            return currentSupplierPrices == null ? null : currentSupplierPrices.get(product);
        }

        TDoc priceList = table.getByDate(supplierKey, date);

        if (priceList == null) {
            outPrices.put(supplierKey, null);
            return null;
        }

        Map<Product, Map<Guid, BigDecimal>> currentSupplierPrices = Maps.newHashMap();
        // If a list holds several items for the same product and container, the last one read
        // wins.
        for (TDocItem priceListItem : priceList.getItems()) {
            currentSupplierPrices
                .computeIfAbsent(priceListItem.getNativeProduct(), key -> new HashMap<>())
                .put(priceListItem.getContainerId(), priceListItem.getCostPrice());
        }
        outPrices.put(supplierKey, currentSupplierPrices);

        return currentSupplierPrices.get(product);
    }

    private void addResult(@NotNull Pair<Product, Store> productStorePair, @Nullable User productSupplier,
                           @Nullable BigDecimal invoiceItemAmount, boolean calculatePrices) {
        Product product = Objects.requireNonNull(productStorePair.getFirst());
        Store store = Objects.requireNonNull(productStorePair.getSecond());
        BigDecimal amount = getAmount(product, store, productSupplier, invoiceItemAmount);
        // On-hand stock at date reduces the order. An amount of 10 with 4 on hand gives 6, and
        // with 12 on hand gives 0. With a balance of 0 or below, the 10 stays unchanged.
        if (useStoreRemains) {
            StoreBalance balance = StoreService.getStoreProductsBalance(date, store, Collections.singleton(product));
            BigDecimal amountOnStore = balance.getAmount(product);
            if (amountOnStore.compareTo(amount) >= 0)
                amount = BigDecimal.ZERO;
            else if (amountOnStore.signum() > 0)
                amount = amount.subtract(amountOnStore);
        }

        // When enabled, rows that end at zero, including those zeroed by stock on hand, are
        // dropped and never priced.
        if (excludeZeroAmounts && DecimalUtils.areEqual(amount, BigDecimal.ZERO))
            return;

        // The calculatePrices flag is passed inverted as the last argument, and the price step
        // skips rows whose arePricesDefined() is already true.
        resultReplenishments.add(new ProductReplenishmentDto(store, productSupplier, product,
            amount, MEASURE_UNIT_ZERO_PRICE, !calculatePrices));
    }
}
