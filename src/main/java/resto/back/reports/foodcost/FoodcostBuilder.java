/*
 * Builds the data behind several food-cost reports: price dynamics between a base and a research
 * period, ABC analysis, what-if and could-save. Each report starts from buildSessionRecords. It
 * loads ingredient and dish transactions from the data provider, links each ingredient to its
 * dish, and swaps zero-sum modifier dishes for the dish they were sold with. It then aggregates
 * per session into FoodcostSessionRecord rows. Those rows are grouped per ingredient and combined
 * with supplier prices from processed incoming invoices and from price lists, all narrowed by the
 * builder's optional department set.
 */
package resto.back.reports.foodcost;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentsDao;
import resto.back.store.Container;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.back.store.Store;
import resto.back.store.pricelist.AbstractIncomingPriceListItem;
import resto.back.store.pricelist.IndependentPriceList;
import resto.back.store.pricelist.IndependentPriceListItem;
import resto.back.store.pricelist.IndependentPriceListTable;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.back.store.recompute.VatAccounting;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListUpdateService;
import resto.chain.menu.dto.PriceListUpdateDto;
import resto.core.DefaultThreadInterrupter;
import resto.core.RestoServiceLocator;
import resto.core.ThreadInterrupter;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

import static resto.utils.DecimalUtils.DEFAULT_DECIMAL_STRATEGY;
import static resto.utils.DecimalUtils.areEqual;

/**
 * Holds the report parameters for its whole lifetime. The department set decides which invoices,
 * stores, suppliers and price lists are read, while the product filter decides which ingredients
 * and dishes reach the report rows.
 */
public class FoodcostBuilder {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Checked against the current thread before each expensive stage (loading transactions,
     * replacing modifiers, price lookups), so a long report can stop between stages.
     */
    private final ThreadInterrupter interrupter;
    
    @NotNull
    private final FoodcostDataProvider dataProvider;
    
    /**
     * Null means no department restriction: getStores and enumInvoices keep every store and item
     * when it is null. Supplier assignment checks receive the value as it is.
     */
    @Nullable
    private Set<DepartmentEntity> departments;
    
    /**
     * Applied to ingredients in buildSessionRecords with a second argument of true, and to dishes
     * in the what-if dish list with false. Ingredients it rejects still count toward the
     * research-period total cost.
     */
    @NotNull
    private FoodcostProductFilter productFilter;

    /**
     * Supplies the date range and the invoice/price-list switches for minimum prices, and the
     * source for last prices, in the price-dynamics and what-if reports. The could-save report
     * passes its own source instead.
     */
    @NotNull
    private FoodcostPricesSource pricesSource;

    /**
     * Passed unchanged to the data provider to choose which kinds of transactions are loaded.
     */
    @NotNull
    private Collection<FoodcostTransactionSource> transactionSources;
    
    public FoodcostBuilder(@NotNull final FoodcostDataProvider dataProvider, @Nullable final Set<DepartmentEntity> departments, @NotNull final FoodcostProductFilter productFilter,
                           @NotNull final FoodcostPricesSource pricesSource) {
        // Defaults to every FoodcostTransactionSource constant, so all transaction kinds are
        // loaded.
        this(dataProvider, departments, productFilter, pricesSource, Arrays.<FoodcostTransactionSource> asList(FoodcostTransactionSource.class.getEnumConstants()));
    }

    public FoodcostBuilder(@NotNull final FoodcostDataProvider dataProvider, @Nullable final Set<DepartmentEntity> departments, @NotNull final FoodcostProductFilter productFilter,
            @NotNull final FoodcostPricesSource pricesSource, @NotNull final Collection<FoodcostTransactionSource> transactionSources)
    {
        this.interrupter = new DefaultThreadInterrupter();
        this.dataProvider = dataProvider;
        this.departments = departments;
        this.productFilter = productFilter;
        this.pricesSource = pricesSource;
        this.transactionSources = transactionSources;
    }

    /**
     * Данные отчёта по динамике цен 
     * @param baseDateFrom начало базового периода
     * @param baseDateTo конец базового периода
     * @param researchDateFrom начало периода исследования
     * @param researchDateTo конец периода исследования
     * @return данные отчёта по динамике цен 
     */
    @NotNull
    public FoodcostPriceDynamicsData calcPriceDynamics(@NotNull final Date baseDateFrom, @NotNull final Date baseDateTo,
                                                       @NotNull final Date researchDateFrom, @NotNull final Date researchDateTo, @NotNull final BigDecimal expectedLossesPercent)
    {
        // The base period's session records are used only to aggregate per-ingredient totals. Its
        // dish sales infos are kept so reentrance records can compare dish sales against the
        // research period.
        final List<FoodcostSessionRecord> basePeriodSessionRecords = Lists.newArrayList();
        final Collection<FoodcostDishSalesInfo> basePeriodDishSalesInfos = new ArrayList<>();
        buildSessionRecords(baseDateFrom, baseDateTo, basePeriodDishSalesInfos, basePeriodSessionRecords);
        
        final Map<Product, FoodcostConsolidatedRecord> basePeriodRecords = new HashMap<>();
        // Groups by ingredient and sums amount, cost and profit. Markup is amount-weighted by
        // calcAverageMarkup rather than summed.
        basePeriodSessionRecords.stream()
                .collect(Collectors.groupingBy(FoodcostSessionRecord::getIngredient))
                .entrySet().stream().forEach(entry -> {
                    final Product product = entry.getKey();
                    final List<FoodcostSessionRecord> recordsToAggregate = entry.getValue();
                    basePeriodRecords.put(product, new FoodcostConsolidatedRecord(product,
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientAmount),
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientCost),
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientProfit),
                            calcAverageMarkup(recordsToAggregate)));
                });
        
        final Collection<FoodcostDishSalesInfo> researchPeriodDishSalesInfos = new ArrayList<>();
        final Map<Product, List<FoodcostReentranceRecord>> researchPeriodDishes = Maps.newHashMap();
        final List<FoodcostSessionRecord> researchPeriodSessionRecords = Lists.newArrayList();
        // The returned total is the cost of every ingredient in the research period, including
        // ones the product filter drops. It becomes the denominator of each product's cost share.
        final BigDecimal researchPeriodTotalCost = buildSessionRecords(researchDateFrom, researchDateTo, researchPeriodDishSalesInfos, researchPeriodSessionRecords);
        
        final Map<Product, FoodcostConsolidatedRecord> researchPeriodRecords = Maps.newHashMap();
        researchPeriodSessionRecords.stream()
                .collect(Collectors.groupingBy(FoodcostSessionRecord::getIngredient))
                .entrySet().stream().forEach(entry -> {
                    final Product product = entry.getKey();
                    final List<FoodcostSessionRecord> recordsToAggregate = entry.getValue();
                    // Reentrance records need both periods' dish sales infos, which is why the
                    // base period is built before this loop.
                    researchPeriodDishes.put(product, buildReentranceRecords(product, recordsToAggregate, researchPeriodDishSalesInfos, basePeriodDishSalesInfos));
                    researchPeriodRecords.put(product, new FoodcostConsolidatedRecord(product,
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientAmount),
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientCost),
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientProfit),
                            calcAverageMarkup(recordsToAggregate)));
                });

        // Rows come from research-period ingredients alone. A product sold only in the base period
        // gets no row, and a product new in the research period gets a row with null base values.
        final Set<Product> products = researchPeriodRecords.keySet();

        interrupter.assertInterrupted(Thread.currentThread());
        // Quantity-weighted invoice prices per unit for each period. A product with no invoice
        // quantity, or a zero average, is absent from the map and later yields null deltas.
        final Map<Product, BigDecimal> basePeriodAveragePrices = getAveragePrices(products, baseDateFrom, baseDateTo);

        interrupter.assertInterrupted(Thread.currentThread());
        final Map<Product, BigDecimal> researchPeriodAveragePrices = getAveragePrices(products, researchDateFrom, researchDateTo);

        interrupter.assertInterrupted(Thread.currentThread());
        // Last supplier price per product, looked up over the stores of the selected departments.
        final Map<Product, SupplierPrice> lastPrices = new FoodcostInvoiceIteratorLastPrices().getPrices(pricesSource, products, getStores());

        interrupter.assertInterrupted(Thread.currentThread());

        // forPriceDynamic is true, so independent price lists are also searched when the source
        // includes price lists.
        final Collection<FoodcostMinPriceInfo> minPrices = getMinPrices(products, pricesSource, true);
        final Map<Product, SupplierPrice> minPricesByProduct = getMinPricesByProduct(minPrices);

        // Total research-period profit is the base against which getRecommendations expresses the
        // expected losses saving as a percentage.
        final BigDecimal totalProfitResearchPeriod = DecimalUtils.sum(researchPeriodRecords.values(), FoodcostConsolidatedRecord::getProfit);
        final List<FoodcostPriceDynamicsRecord> resultRecords = products.stream().map(product ->
                buildPriceDynamicsRecord(product, basePeriodRecords, researchPeriodRecords, minPricesByProduct, lastPrices,
                        basePeriodAveragePrices, researchPeriodAveragePrices, researchPeriodTotalCost,
                        totalProfitResearchPeriod, expectedLossesPercent, researchPeriodDishes)
        ).collect(Collectors.toList());
        return new FoodcostPriceDynamicsData(resultRecords, minPrices);
    }

    /**
     * Collapses per-supplier minimums to the cheapest entry per product by price per unit. For
     * example, 12 from one supplier and 10 from another keeps the entry priced 10. Each group is
     * non-empty, so every grouped product gets an entry.
     */
    private static Map<Product, SupplierPrice> getMinPricesByProduct(final Collection<FoodcostMinPriceInfo> minPrices) {
        final Map<Product, List<FoodcostMinPriceInfo>> groupedPrices = minPrices.stream()
                .collect(Collectors.groupingBy(FoodcostMinPriceInfo::getProduct));
        final Map<Product, SupplierPrice> result = new HashMap<>();
        for (final Map.Entry<Product, List<FoodcostMinPriceInfo>> entry : groupedPrices.entrySet()) {
            final FoodcostMinPriceInfo info = entry.getValue().stream()
                    .min((o1, o2) -> o1.getPricePerUnit().compareTo(o2.getPricePerUnit()))
                    .orElse(null);
            if (info != null) {
                result.put(entry.getKey(), info);
            }
        }
        return result;
    }

    /**
     * Подготовка данных для АВС-анализа
     * @param dateFrom Начало периода
     * @param dateTo Конец периода
     * @param categoryFilter Опциональный фильтр по категориям продуктов
     * @return Набор строк для АВС-анализа
     */
    @NotNull
    public List<FoodcostAbcAnalysisRecord> createFoodcostDataForSalesReport(@NotNull final Date dateFrom, @NotNull final Date dateTo,
                                                                            @Nullable final Collection<Guid> categoryFilter) {
        // A fraction, not a percent. A dish whose ingredient cost share is 0.05 or more counts as
        // a main dish of the ingredient; for example 0.08 qualifies and 0.03 does not.
        final BigDecimal profitPercentThreshold = BigDecimal.valueOf(0.05);

        final Collection<FoodcostDishSalesInfo> dishSalesInfos = new ArrayList<>();
        final Map<Product, List<FoodcostReentranceRecord>> dishes = Maps.newHashMap();
        final List<FoodcostSessionRecord> sessionRecords = Lists.newArrayList();
        // The returned total cost is not used here. Only the session records and the dish sales
        // infos matter.
        buildSessionRecords(dateFrom, dateTo, dishSalesInfos, sessionRecords);

        final Map<Product, Map<Date, BigDecimal >> productAmountMap = new HashMap<>();
        final Map<Product, Map<Date, BigDecimal >> productSalesCostMap = new HashMap<>();
        final Map<Product, FoodcostConsolidatedRecord> records = new HashMap<>();

        // With a category filter, ingredients that have no category are dropped. A null filter
        // keeps every ingredient.
        sessionRecords.stream()
                .collect(Collectors.groupingBy(FoodcostSessionRecord::getIngredient))
                .entrySet().stream()
                .filter(entry -> categoryFilter == null ||
                        (entry.getKey().getCategory() != null &&
                                categoryFilter.contains(entry.getKey().getCategory().getId())))
                .forEach(entry -> {
                    final Product product = entry.getKey();
                    final List<FoodcostSessionRecord> recordsToAggregate = entry.getValue();
                    // Both date maps are non-null here, so per-date amount and cost are filled for
                    // every product that passed the filter.
                    fillDateMapsIfNeed(productAmountMap, productSalesCostMap, recordsToAggregate, product);
                    dishes.put(product, buildReentranceRecords(product, recordsToAggregate, dishSalesInfos, null));
                    records.put(product, new FoodcostConsolidatedRecord(product,
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientAmount),
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientCost),
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientProfit),
                            calcAverageMarkup(recordsToAggregate)));
                });

        // Iterates productAmountMap, which was filled for exactly the products that reached the
        // forEach above. That is why dishes.get and productSalesCostMap.get find an entry for each
        // product.
        final List<FoodcostAbcAnalysisRecord> resultRecords = productAmountMap.entrySet().stream().map(entry -> {
            final Product product = entry.getKey();

            final List<FoodcostReentranceRecord> dishesByProduct = dishes.get(product);
            // Reentrance is the count of reentrance records, and buildReentranceRecords makes one
            // per distinct dish containing the ingredient.
            final BigDecimal reentrance = BigDecimal.valueOf(dishesByProduct.size());

            BigDecimal mainDishesProfit = BigDecimal.ZERO;
            BigDecimal ingredientSum = BigDecimal.ZERO;

            for (final FoodcostReentranceRecord dish : dishesByProduct) {
                if (dish.getIngredientCostPercent().compareTo(profitPercentThreshold) >= 0) {
                    // A main dish's profit is its research-period sales sum minus its cost.
                    mainDishesProfit = mainDishesProfit.add(dish.getResearchPeriodDishSum().subtract(dish.getResearchPeriodDishCost()));
                }

                // Adds the ingredient's share of the dish's sales. For example, a dish sum of 1000
                // with a share of 0.08 adds 80.
                ingredientSum = ingredientSum.add(DEFAULT_DECIMAL_STRATEGY.multiply(dish.getResearchPeriodDishSum(), dish.getIngredientCostPercent()));
            }

            return new FoodcostAbcAnalysisRecord(product.getId(), reentrance, entry.getValue(), productSalesCostMap.get(product), mainDishesProfit, ingredientSum);
        }).collect(Collectors.toList());

        return resultRecords;
    }

    /**
     * Sums ingredient amount and cost per session-record date for one product and stores the two
     * date maps under that product. A null target map skips that measure, and both null returns at
     * once. Dates are keys by Date equality, so records with different timestamps land in
     * different buckets.
     */
    private static void fillDateMapsIfNeed(@Nullable final Map<Product, Map<Date, BigDecimal>> productAmountMap,
                                   @Nullable final Map<Product, Map<Date, BigDecimal>> productSalesCostMap,
                                   @NotNull final Iterable<FoodcostSessionRecord> recordsToAggregate,
                                   @NotNull final Product product) {
        if (productAmountMap == null && productSalesCostMap == null) {
            return;
        }

        final Map<Date, BigDecimal> salesCostMap = new HashMap<>();
        final Map<Date, BigDecimal> amountMap = new HashMap<>();

        for (final FoodcostSessionRecord sessionRecord : recordsToAggregate) {
            final Date date = sessionRecord.getDate();

            if (productAmountMap != null) {
                final BigDecimal amount = amountMap.containsKey(date) ? amountMap.get(date).add(sessionRecord.getIngredientAmount()) : sessionRecord.getIngredientAmount();
                amountMap.put(date, amount);
            }
            if (productSalesCostMap != null) {
                final BigDecimal salesCost = salesCostMap.containsKey(date) ? salesCostMap.get(date).add(sessionRecord.getIngredientCost()) : sessionRecord.getIngredientCost();
                salesCostMap.put(date, salesCost);
            }
        }

        if (productAmountMap != null) {
            productAmountMap.put(product, amountMap);
        }

        if (productSalesCostMap != null) {
            productSalesCostMap.put(product, salesCostMap);
        }
    }

    @NotNull
    private static FoodcostPriceDynamicsRecord buildPriceDynamicsRecord(@NotNull final Product product,
                                                                        @NotNull final Map<Product, FoodcostConsolidatedRecord> basePeriodRecords,
                                                                        @NotNull final Map<Product, FoodcostConsolidatedRecord> researchPeriodRecords,
                                                                        @NotNull final Map<Product, SupplierPrice> minPrices,
                                                                        @NotNull final Map<Product, SupplierPrice> lastPrices,
                                                                        @NotNull final Map<Product, BigDecimal> basePeriodAveragePrices,
                                                                        @NotNull final Map<Product, BigDecimal> researchPeriodAveragePrices,
                                                                        @NotNull final BigDecimal totalCostResearchPeriod,
                                                                        @NotNull final BigDecimal totalProfitResearchPeriod,
                                                                        @NotNull final BigDecimal expectedLossesPercent,
                                                                        @NotNull final Map<Product, List<FoodcostReentranceRecord>> researchPeriodDishes) {
        // Always present, because the product list is taken from researchPeriodRecords. The other
        // lookups may come back null.
        final FoodcostConsolidatedRecord researchRecord = researchPeriodRecords.get(product);
        final FoodcostConsolidatedRecord baseRecord = basePeriodRecords.getOrDefault(product, null);
        final SupplierPrice minPrice = minPrices.getOrDefault(product, null);
        final SupplierPrice lastPrice = lastPrices.getOrDefault(product, null);
        final BigDecimal lastPriceValue = lastPrice == null ? null : lastPrice.getPricePerUnit();
        // Share of the research-period total cost; for example 250 out of 1000 gives 0.25. A zero
        // total gives zero instead of dividing.
        final BigDecimal costPercentResearchPeriod = DecimalUtils.areEqual(totalCostResearchPeriod, BigDecimal.ZERO)
                                        ? BigDecimal.ZERO
                                        : DEFAULT_DECIMAL_STRATEGY.divide(researchRecord.getCost(), totalCostResearchPeriod);
        // Computed as (last − min) / min, as a fraction. For example, last 110 and min 100 give
        // 0.1. It is null when either price is missing or the minimum is zero.
        final BigDecimal lastAndMinPricesDeltaPercent = (lastPriceValue != null && minPrice != null && !DecimalUtils.areEqual(minPrice.getPricePerUnit(), BigDecimal.ZERO))
                                        ? DEFAULT_DECIMAL_STRATEGY.divide(lastPriceValue.subtract(minPrice.getPricePerUnit()), minPrice.getPricePerUnit())
                                        : null;
        // Difference of the amount-weighted markups. It is null when the product has no
        // base-period record or either markup is null, which happens when the summed amount is
        // zero.
        final BigDecimal averageMarkupDeltaPercent = (baseRecord == null || researchRecord.getMarkup() == null || baseRecord.getMarkup() == null)
                                        ? null
                                        : researchRecord.getMarkup().subtract(baseRecord.getMarkup());
        final BigDecimal averagePriceBasePeriod = basePeriodAveragePrices.getOrDefault(product, null);
        final BigDecimal averagePriceResearchPeriod = researchPeriodAveragePrices.getOrDefault(product, null);
        // For example, a base average of 50 and a research average of 55 give a delta of 5.
        final BigDecimal averagePriceDeltaValue = (averagePriceResearchPeriod == null || averagePriceBasePeriod == null)
                                        ? null
                                        : averagePriceResearchPeriod.subtract(averagePriceBasePeriod);
        final BigDecimal averagePriceDeltaPercent = (DecimalUtils.areEqual(averagePriceBasePeriod, BigDecimal.ZERO) || averagePriceBasePeriod == null || averagePriceDeltaValue == null)
                                        ? null
                                        : DEFAULT_DECIMAL_STRATEGY.divide(averagePriceDeltaValue, averagePriceBasePeriod);
        // Price delta times the research-period amount. For example, 5 × 20 units gives 100.
        final BigDecimal lossesSavingAveragePriceChanging = averagePriceDeltaValue == null
                                        ? null
                                        : DEFAULT_DECIMAL_STRATEGY.multiply(averagePriceDeltaValue, researchRecord.getAmount());
        // Last price minus the research-period average, times the research amount. For example,
        // (58 − 55) × 20 gives 60.
        final BigDecimal expectedLossesSaving = (lastPriceValue == null || averagePriceResearchPeriod == null)
                                        ? null
                                        : DEFAULT_DECIMAL_STRATEGY.multiply(lastPriceValue.subtract(averagePriceResearchPeriod), researchRecord.getAmount());
        final BigDecimal amountBasePeriod = baseRecord == null ? null : baseRecord.getAmount();

        return new FoodcostPriceDynamicsRecord(product,
                averagePriceBasePeriod,
                averagePriceResearchPeriod,
                lastPriceValue,
                lastPrice == null ? null : lastPrice.getSupplier(),
                lastAndMinPricesDeltaPercent,
                costPercentResearchPeriod,
                researchRecord.getAmount(),
                amountBasePeriod,
                lossesSavingAveragePriceChanging,
                expectedLossesSaving,
                researchPeriodDishes.get(product),
                getRecommendations(averagePriceDeltaPercent, averageMarkupDeltaPercent, expectedLossesSaving, totalProfitResearchPeriod, expectedLossesPercent, minPrice, lastPrice)
        );
    }

    @Nullable
    private static Set<FoodcostRecommendation> getRecommendations(@Nullable final BigDecimal averagePriceDeltaPercent,
                                                                  @Nullable final BigDecimal averageMarkupDeltaPercent,
                                                                  @Nullable final BigDecimal expectedLossesSaving,
                                                                  @NotNull final BigDecimal totalProfitResearchPeriod,
                                                                  @NotNull final BigDecimal expectedLossesPercent,
                                                                  @Nullable final SupplierPrice minPrice,
                                                                  @Nullable final SupplierPrice lastPrice) {
        // Returns null rather than an empty set when no rule fires.
        final Set<FoodcostRecommendation> result = Sets.newHashSet();
        // Если у другого поставщика минимальная цена ниже последней цены, добавить "Сменить поставщика"
        if (minPrice != null && minPrice.getSupplier() != null && lastPrice != null && lastPrice.getSupplier() != null
            && minPrice.getPricePerUnit().compareTo(lastPrice.getPricePerUnit()) < 0
            && !minPrice.getSupplier().equals(lastPrice.getSupplier())) {
            result.add(FoodcostRecommendation.CHANGE_SUPPLIER);
        }

        // Если цена в периоде исследования выросла на 10% относительно базовой, а маржа (целевая наценка) упала на 10%, добавить "Изменить цену продажи"
        if (averagePriceDeltaPercent != null && averagePriceDeltaPercent.compareTo(BigDecimal.valueOf(0.1)) >= 0
            && averageMarkupDeltaPercent != null && averageMarkupDeltaPercent.compareTo(BigDecimal.valueOf(-0.1)) <= 0) {
            result.add(FoodcostRecommendation.CHANGE_MARKUP);
        }

        // Если экономия потерь больше, чем ожидаемые потери, добавить "Обратить внимание на потери"
        if (expectedLossesSaving != null && !DecimalUtils.areEqual(expectedLossesPercent, BigDecimal.ZERO) && !DecimalUtils.areEqual(totalProfitResearchPeriod, BigDecimal.ZERO)) {
            // Saving as a percent of total research-period profit. For example, 50 out of 1000
            // gives 5, which exceeds an expected 3 and adds LOSSES_EXPECTED. A zero expected
            // percent or a zero profit skips the rule entirely.
            final BigDecimal actualLossesPercent = DEFAULT_DECIMAL_STRATEGY.multiply(DEFAULT_DECIMAL_STRATEGY.divide(expectedLossesSaving, totalProfitResearchPeriod), BigDecimal.valueOf(100));
            if (actualLossesPercent.compareTo(expectedLossesPercent) > 0) {
                result.add(FoodcostRecommendation.LOSSES_EXPECTED);
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Данные отчёта "Что-если"
     * @param dateFrom Начало периода
     * @param dateTo Конец периода
     * @return Данные отчёта "Что-если"
     */
    @NotNull
    public FoodcostWhatIfData calcWhatIf(@NotNull final Date dateFrom, @NotNull final Date dateTo) {
        final List<FoodcostSessionRecord> sessionRecords = Lists.newArrayList();
        final Collection<FoodcostDishSalesInfo> dishSalesInfos = new ArrayList<>();
        // The returned total cost is not needed; the dish sales infos feed the per-dish what-if
        // records.
        buildSessionRecords(dateFrom, dateTo, dishSalesInfos, sessionRecords);

        final Set<Product> products = sessionRecords.stream()
                .map(FoodcostSessionRecord::getIngredient)
                .collect(Collectors.toSet());

        interrupter.assertInterrupted(Thread.currentThread());
        // Last prices are fetched for every ingredient sold in the period, ignoring the product
        // filter that was already applied to session records.
        final Map<Product, SupplierPrice> lastPrices = new FoodcostInvoiceIteratorLastPrices().getPrices(pricesSource, products, getStores());

        final List<FoodcostWhatIfRecord> resultRecords = sessionRecords.stream()
                .collect(Collectors.groupingBy(FoodcostSessionRecord::getIngredient))
                .entrySet().stream().map(entry -> {
                    final Product ingredient = entry.getKey();
                    final SupplierPrice lastPrice = lastPrices.getOrDefault(ingredient, null);
                    final List<FoodcostSessionRecord> recordsToAggregate = entry.getValue();
                    final User lastPriceSupplier = lastPrice == null ? null : lastPrice.getSupplier();
                    final BigDecimal lastPriceValue = lastPrice == null ? null : lastPrice.getPricePerUnit();
                    // Reentrance here is the number of distinct dishes the ingredient appeared in
                    // during the period.
                    final int reentrance = recordsToAggregate.stream()
                            .collect(Collectors.groupingBy(FoodcostSessionRecord::getDish))
                            .keySet().size();
                    return new FoodcostWhatIfRecord(ingredient,
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientCost),
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientAmount),
                            DecimalUtils.sum(recordsToAggregate, FoodcostSessionRecord::getIngredientProfit),
                            lastPriceSupplier,
                            lastPriceValue,
                            reentrance);
                }).collect(Collectors.toList());

        return new FoodcostWhatIfData(resultRecords, getFoodcostWhatIfDishRecords(dishSalesInfos, sessionRecords));
    }

    /**
     * Отчёт по возможной экономии
     * @param researchDateFrom Начало периода исследования
     * @param researchDateTo Конец периода исследования
     * @param basePeriodPricesSource Источник цен базового периода
     * @return Отчёт по возможной экономии
     */
    @NotNull
    public FoodcostCouldSaveData getCouldSaveReport(@NotNull final Date researchDateFrom, @NotNull final Date researchDateTo,
                                                    @NotNull final FoodcostPricesSource basePeriodPricesSource) {
        // Recommended prices come from the given base-period source, not the builder's
        // pricesSource. The research period is handled by FoodcostCouldSaveDataBuilder with the
        // same departments.
        final Map<Product, SupplierPrice> recommendedPrices = getRecommendedPrices(basePeriodPricesSource);

        return new FoodcostCouldSaveDataBuilder(researchDateFrom, researchDateTo, departments, recommendedPrices).buildData();
    }

    @NotNull
    private Map<Product,SupplierPrice> getRecommendedPrices(@NotNull final FoodcostPricesSource source) {
        // A fractional threshold: the cheapest supplier is chosen only when the last price exceeds
        // the minimum by at least 5%.
        final BigDecimal suppliersPriceThreshold = BigDecimal.valueOf(0.05);
        // A null product collection means no product filter. forPriceDynamic is false, so
        // independent price lists are left out.
        final Map<Product, SupplierPrice> minPricesByProduct = getMinPricesByProduct(getMinPrices(null, source, false));
        final Map<Product, SupplierPrice> lastPrices = new FoodcostInvoiceIteratorLastPrices().getPrices(source, null, getStores());
        final Map<Product, SupplierPrice> result = new HashMap<>();

        // Iterates the minimums, so a product with a last price but no minimum gets no
        // recommendation. A product with no last price keeps its minimum.
        minPricesByProduct.forEach((product, minPrice) -> {
            final SupplierPrice lastPrice = lastPrices.getOrDefault(product, null);
            if (lastPrice != null) {
                final BigDecimal minPriceValue = minPrice.getPricePerUnit();
                final BigDecimal lastPriceValue = lastPrice.getPricePerUnit();
                // A zero minimum keeps the last price and a zero last price keeps the minimum,
                // avoiding division by zero and zero-priced recommendations.
                if (DecimalUtils.isZero(minPriceValue)) {
                    result.put(product, lastPrice);
                } else if (DecimalUtils.isZero(lastPriceValue)) {
                    result.put(product, minPrice);
                } else {
                    // For example, min 100 and last 104 give 0.04, below the threshold, so the
                    // last price is kept. A last price of 110 gives 0.10, so the minimum is
                    // chosen.
                    final BigDecimal deltaPriceValuePercent = DEFAULT_DECIMAL_STRATEGY.divide(lastPriceValue.subtract(minPriceValue), minPriceValue);
                    result.put(product, deltaPriceValuePercent.compareTo(suppliersPriceThreshold) >= 0 ? minPrice : lastPrice);
                }
            } else {
                result.put(product, minPrice);
            }
        });

        return result;
    }

    @NotNull
    private List<FoodcostWhatIfDishRecord> getFoodcostWhatIfDishRecords(
            @NotNull final Collection<FoodcostDishSalesInfo> dishSalesInfos,
            @NotNull final List<FoodcostSessionRecord> sessionRecords) {
        final List<FoodcostWhatIfDishRecord> dishRecords = new ArrayList<>();
        // Session records grouped by dish, so each sold dish can list its ingredient amounts.
        final Map<ProductSizeKey, List<FoodcostSessionRecord>> dishesWithIngredients = sessionRecords.stream()
                .collect(Collectors.groupingBy(FoodcostSessionRecord::getDish));

        dishSalesInfos.stream()
                .filter(info -> productFilter.isSatisfiedByProductFilter(info.getDish().getProduct(), false))
                .forEach(info -> {
                    final Map<Product, BigDecimal> ingredients = new HashMap<>();
                    dishesWithIngredients.getOrDefault(info.getDish(), new ArrayList<>())
                          .stream()
                          .forEach(record -> {
                              // Multiplies the record's ingredient amount by the dish amount from
                              // the sales info; for example, 0.2 × 50 gives 10. put keeps only the
                              // last record's value when one ingredient has several records for
                              // the same dish.
                              final BigDecimal amountInDish = DEFAULT_DECIMAL_STRATEGY.multiply(record.getIngredientAmount(), info.getAmount());
                              ingredients.put(record.getIngredient(), amountInDish);
                          });
                    dishRecords.add(new FoodcostWhatIfDishRecord(info, ingredients));
                });

        // Текущие цены продажи блюд из прайс-листа
        if (departments == null || departments.size() > 1) {
            HibernateSession.exec(() -> {
                // Prices are taken as of today, not as of the report period.
                final LocalDate targetDay = DateUtils.toLocalDate(new Date());
                final Set<Product> products = dishRecords.stream()
                        .map(FoodcostWhatIfDishRecord::getDish)
                        .map(ProductSizeKey::getProduct)
                        .collect(Collectors.toSet());
                final PriceListUpdateDto update = PriceListUpdateService.getPriceListUpdate(-1, null, targetDay, false, departments, products, null);
                // Each current price is copied to every dish record with the same product-size
                // key.
                update.getCurrentPrices().forEach((key, dto) -> {
                    dishRecords.stream().filter(record -> record.getDish().equals(key.getProductSizeKey()))
                            .forEach(record -> record.setLastPrice(dto.getPrice()));
                    
                });
            });
        }
        
        return dishRecords;
    }

    /**
     * @param result Полученные записи сессий
     * @return Сумма всех расходов
     */
    private BigDecimal buildSessionRecords(@NotNull final Date dateFrom, @NotNull final Date dateTo,
                                           @Nullable final Collection<FoodcostDishSalesInfo> dishSalesInfos,
                                           @NotNull final Collection<FoodcostSessionRecord> result) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("buildSessionRecords %s", DateUtils.getBizDaysCriteria(dateFrom, dateTo)));
        }

        interrupter.assertInterrupted(Thread.currentThread());
        final List<FoodcostIngredientTransactionRecord> allIngredients = getIngredientRecords(dateFrom, dateTo);

        // Подменяем продукт в записях для продуктов-модификаторов, проданные с нулевой суммой (берём продукт, к которому применили модификатор)
        interrupter.assertInterrupted(Thread.currentThread());
        // Must run before aggregation. It rewrites dish, sum and amount on dish records in place,
        // and the per-session dish sums and amounts below read those fields.
        replaceDishesForModifiersWithZeroSum(allIngredients);

        interrupter.assertInterrupted(Thread.currentThread());

        if (LOG.isDebugEnabled()) {
            LOG.debug("Aggregate data");
        }
        final Map<ProductSizeKey, BigDecimal> dishCosts = Maps.newHashMap();
        final AtomicReference<BigDecimal> totalCost = new AtomicReference<>(BigDecimal.ZERO);
        
        // Aggregates one session at a time, so every session record carries its own session's dish
        // amount, cost and sum rather than period totals.
        final Map<Guid, List<FoodcostIngredientTransactionRecord>> ingredientsBySessions = allIngredients.stream().collect(Collectors.groupingBy(FoodcostIngredientTransactionRecord::getSessionId));
        for (final List<FoodcostIngredientTransactionRecord> sessionIngredients : ingredientsBySessions.values()) {
            // distinct keeps one entry per dish record, because several ingredient records point
            // to the same dish record. Without it, a dish's sum and amount would be added once per
            // ingredient.
            final List<FoodcostDishTransactionRecord> sessionDishes = sessionIngredients.stream().map(FoodcostIngredientTransactionRecord::getDishRecord).distinct().collect(Collectors.toList());

            final Map<ProductSizeKey, BigDecimal> sessionDishCosts = Maps.newHashMap();
            // A dish's cost within the session is the sum of its ingredient transaction sums.
            for (final FoodcostIngredientTransactionRecord ingredient : sessionIngredients) {
                final ProductSizeKey dish = ingredient.getDish();
                BigDecimal amount = sessionDishCosts.computeIfAbsent(dish, k -> BigDecimal.ZERO);
                amount = amount.add(ingredient.getSum());
                sessionDishCosts.put(dish, amount);
            }

            if (dishSalesInfos != null) {
                sessionDishCosts.forEach((product, cost) -> {
                    // Adds this session's dish cost to the running period total that later fills
                    // each dish sales info.
                    dishCosts.putIfAbsent(product, BigDecimal.ZERO);
                    dishCosts.merge(product, cost, BigDecimal::add);
                });
            }

            final Map<ProductSizeKey, BigDecimal> sessionDishSums = Maps.newHashMap();
            // Sums over dish records in the session; for example, two records of the same dish
            // with sums 300 and 200 give 500.
            for (final FoodcostDishTransactionRecord dish : sessionDishes) {
                BigDecimal amount = sessionDishSums.computeIfAbsent(dish.getDish(), k -> BigDecimal.ZERO);
                amount = amount.add(dish.getDishSum());
                sessionDishSums.put(dish.getDish(), amount);
            }

            final Map<ProductSizeKey, BigDecimal> sessionDishAmounts = Maps.newHashMap();
            for (final FoodcostDishTransactionRecord dish : sessionDishes) {
                sessionDishAmounts.computeIfAbsent(dish.getDish(), k -> BigDecimal.ZERO);
                sessionDishAmounts.merge(dish.getDish(), dish.getDishAmount(), BigDecimal::add);
            }

            sessionIngredients.stream()
                    .collect(Collectors.groupingBy(r -> new Pair<>(r.getIngredient(), r.getDish())))
                    .forEach((key, transactions) -> {
                        final Product ingredient = key.getFirstStrict();
            
                        final BigDecimal ingredientCost = DecimalUtils.sum(transactions, FoodcostIngredientTransactionRecord::getSum);
                        // Accumulated before the product filter, so rejected ingredients still
                        // count in the total cost. AtomicReference lets the lambda update the
                        // running sum.
                        totalCost.accumulateAndGet(ingredientCost, BigDecimal::add);
                        if (productFilter.isSatisfiedByProductFilter(ingredient, true)) {
                            final ProductSizeKey dish = key.getSecondStrict();
            
                            result.addAll(transactions.stream()
                                    .map(transaction -> new FoodcostSessionRecord(ingredient,
                                            transaction.getAmount(),
                                            transaction.getSum(),
                                            dish,
                                            sessionDishAmounts.getOrDefault(dish, BigDecimal.ZERO),
                                            sessionDishCosts.getOrDefault(dish, BigDecimal.ZERO),
                                            sessionDishSums.getOrDefault(dish, BigDecimal.ZERO),
                                            transaction.getDate()))
                                    .collect(Collectors.toList())
                            );
                        }
            
                    });
        }
        
        if (dishSalesInfos != null) {
            // Period-wide sales info per dish: sales sum and amount are summed from distinct dish
            // records, and cost comes from the dishCosts accumulated across sessions.
            final List<FoodcostDishTransactionRecord> allDishes = allIngredients.stream().map(FoodcostIngredientTransactionRecord::getDishRecord).filter(r -> r != null).distinct().collect(Collectors.toList());
            allDishes.stream()
                    .collect(Collectors.groupingBy(FoodcostDishTransactionRecord::getDish))
                    .entrySet().stream()
                    .map(entry -> new FoodcostDishSalesInfo(entry.getKey(),
                            DecimalUtils.sum(entry.getValue(), FoodcostDishTransactionRecord::getDishSum),
                            dishCosts.getOrDefault(entry.getKey(), BigDecimal.ZERO),
                            DecimalUtils.sum(entry.getValue(), FoodcostDishTransactionRecord::getDishAmount)))
                    .forEach(dishSalesInfos::add);
        }
        
        return totalCost.get();
    }

    @NotNull
    private List<FoodcostIngredientTransactionRecord> getIngredientRecords(@NotNull final Date dateFrom, @NotNull Date dateTo) {
        final List<FoodcostIngredientTransactionRecord> allIngredients = Lists.newArrayList();
        final List<FoodcostDishTransactionRecord> allDishes = Lists.newArrayList();
        final Map<Guid, ProductSize> dishSizes = Maps.newHashMap();
        // The data provider fills the three collections. Dish and ingredient records are matched
        // by document item id.
        dataProvider.getTransactionRecords(dateFrom, dateTo, allIngredients, allDishes, dishSizes, transactionSources);

        final Map<Guid, List<FoodcostIngredientTransactionRecord>> ingredientsByDocumentId = allIngredients.stream().collect(Collectors.groupingBy(FoodcostIngredientTransactionRecord::getDocumentItemId));
        for (FoodcostDishTransactionRecord dish : allDishes) {
            // The dish size is attached only when the provider returned one for that document
            // item.
            final ProductSize dishSize = dishSizes.get(dish.getDocumentItemId());
            if (dishSize != null) {
                dish.setDishSize(dishSize);
            }
            final List<FoodcostIngredientTransactionRecord> dishIngredients = ingredientsByDocumentId.get(dish.getDocumentItemId());
            if (dishIngredients != null) {
                for (final FoodcostIngredientTransactionRecord ingredient : dishIngredients) {
                    ingredient.setDishRecord(dish);
                }
            }
        }
        
        // Ingredients with no dish record on their document item are dropped. Later steps rely on
        // every remaining ingredient having one, including requireNonNull in
        // replaceDishesForModifiersWithZeroSum.
        allIngredients.removeIf(r -> r.getDishRecord() == null);
        
        return allIngredients;
    }

    private void replaceDishesForModifiersWithZeroSum(@NotNull final Collection<FoodcostIngredientTransactionRecord> ingredients) {
        // Collects zero-sum dish records once each, grouped by session.
        final Map<Guid, List<FoodcostDishTransactionRecord>> dishesBySessions = ingredients.stream()
                .map(FoodcostIngredientTransactionRecord::getDishRecord)
                .filter(dish -> DecimalUtils.areEqual(Objects.requireNonNull(dish).getDishSum(), BigDecimal.ZERO))
                .distinct()
                .collect(Collectors.groupingBy(FoodcostDishTransactionRecord::getSessionId));
        
        // Nothing to replace, so the sale-event lookup is skipped.
        if (dishesBySessions.isEmpty()) {
            return;
        }
        
        final Set<Guid> sessions = dishesBySessions.keySet();
        // Sale events are loaded only for sessions that contain zero-sum dishes.
        final Map<Guid, List<FoodcostIseRecord>> saleEventsBySessions = dataProvider.getIseRecords(sessions)
                .stream()
                .collect(Collectors.groupingBy(FoodcostIseRecord::getSessionId));
        
        dishesBySessions.forEach((session, sessionDishes) -> {
            final List<FoodcostIseRecord> sessionSaleEvents = saleEventsBySessions.get(session);
            if (sessionSaleEvents != null) {
                for (final FoodcostDishTransactionRecord dish : sessionDishes) {
                    // Finds the first zero-sum sale event of the same dish in the session. The
                    // dish record is left unchanged when none exists.
                    final FoodcostIseRecord dishSaleEvent = sessionSaleEvents.stream()
                            .filter(ise -> Objects.equals(ise.getDish(), dish.getDish()) && DecimalUtils.areEqual(ise.getDishSum(), BigDecimal.ZERO))
                            .findFirst()
                            .orElse(null);
                    if (dishSaleEvent == null) {
                        continue;
                    }
                    // Finds the event it was sold with, by id, among the same session's events. If
                    // it is not found, the record stays unchanged.
                    final FoodcostIseRecord soldWithSaleEvent = sessionSaleEvents.stream()
                            .filter(ise -> Objects.equals(ise.getId(), dishSaleEvent.getSoldWithItemId()))
                            .findFirst()
                            .orElse(null);
                    if (soldWithSaleEvent != null) {
                        // Dish, sum and amount all come from the parent event, so the modifier's
                        // ingredients are aggregated under the parent dish.
                        dish.setDish(soldWithSaleEvent.getDish());
                        dish.setDishSum(soldWithSaleEvent.getDishSum());
                        dish.setDishAmount(soldWithSaleEvent.getDishAmount());
                    }
                }
            }
        });
    }

    /**
     * @param products Если задан - фильтруем по этим продуктам.
     * @return Самые дешевые цены на продукты.
     */
    @NotNull
    private Collection<FoodcostMinPriceInfo> getMinPrices(@Nullable Collection<Product> products, @NotNull final FoodcostPricesSource source, boolean forPriceDynamic) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getMinPrices");
        }

        final Map<Pair<Product, User>, FoodcostMinPriceInfo> invoiceMinPrices = source.isSearchInInvoices() ? getMinPricesFromInvoices(products, source.getDateFrom(), source.getDateTo()) : Maps.newHashMap();
        final Map<Pair<Product, User>, FoodcostMinPriceInfo> priceListsMinPrices = source.isSearchInPriceLists() ? getMinPricesFromSupplierPriceLists(products, source) : Maps.newHashMap();
        final Map<Product, FoodcostMinPriceInfo> pricesFromIndependentPriceLists = (source.isSearchInPriceLists() && forPriceDynamic)
                ? getMinPricesFromIndependentPriceLists(products, source)
                : Maps.newHashMap();

        return mergePrices(invoiceMinPrices, priceListsMinPrices, pricesFromIndependentPriceLists);
    }

    @NotNull
    private Map<Pair<Product, User>, FoodcostMinPriceInfo> getMinPricesFromInvoices(@Nullable Collection<Product> products, @NotNull final Date dateFrom, @NotNull final Date dateTo) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getMinPricesFromInvoices");
        }
        
        final Map<Pair<Product, User>, FoodcostMinPriceInfo> result = Maps.newHashMap();
        enumInvoices(products, dateFrom, dateTo,
                item -> {
                    // Zero-priced items are skipped, so a zero price never becomes a minimum.
                    if (DecimalUtils.areEqual(item.getPrice(), BigDecimal.ZERO)) {
                        return;
                    }

                    final IncomingInvoice invoice = item.getInvoice();
                    final Pair<Product, User> key = new Pair<>(item.getProduct(), invoice.getSupplier());
                    final FoodcostMinPriceInfo existingPrice = result.get(key);
                    // Compared by per-unit price, but the stored value is the raw item price
                    // chosen by VAT accounting, together with the item's container id and the
                    // invoice's incoming date.
                    if (existingPrice == null || getPricePerUnit(item).compareTo(existingPrice.getPricePerUnit()) < 0) {
                        final BigDecimal price = (getVatAccounting() == VatAccounting.VAT_INCLUDED_IN_PRICE) ? item.getPrice() : item.getPriceWithoutNds();
                        final FoodcostMinPriceInfo newPrice = new FoodcostMinPriceInfo(item.getProduct(), item.getSupplierProduct(), invoice.getSupplier(),
                                price, item.getContainerId(), invoice.getDateIncoming(), true);
                        result.put(key, newPrice);
                    }
                });
        return result;
    }

    @NotNull
    private Map<Pair<Product, User>, FoodcostMinPriceInfo> getMinPricesFromSupplierPriceLists(@Nullable Collection<Product> products, FoodcostPricesSource source) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getMinPricesFromSupplierPriceLists");
        }
        
        final SupplierPriceListTable priceListTable = RestoServiceLocator.get(SupplierPriceListTable.class);
        // Lists effective at the end date. Lists whose start date is before the source's start
        // date are skipped below.
        final Collection<SupplierPriceList> priceLists = priceListTable.getAllByDate(source.getDateTo()).values();
        final Map<Pair<Product, User>, Pair<SupplierPriceList, SupplierPriceListItem>> result = Maps.newHashMap();
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Found %d SupplierPriceList(s)", priceLists.size()));
        }
        for (final SupplierPriceList priceList : priceLists) {
            if (priceList.getDateFrom().before(source.getDateFrom())) {
                continue;
            }
            for (final SupplierPriceListItem pli : priceList.getAllItems()) {
                if (pli.isDeleted() || (products != null && !products.contains(pli.getNativeProduct()))) {
                    continue;
                }
                final User supplier = priceList.getSupplier();
                // Suppliers not assigned to the selected departments are skipped.
                if (!supplier.isAssignedToDepartments(departments)) {
                    continue;
                }

                final Pair<Product, User> key = Pair.create(pli.getNativeProduct(), supplier);
                final Pair<SupplierPriceList, SupplierPriceListItem> priceInfo = result.get(key);
                final BigDecimal pricePerUnit = getPricePerUnit(pli);
                // Keeps the cheapest non-zero per-unit price for each product and supplier. A zero
                // price never creates or replaces an entry.
                if (priceInfo == null || pricePerUnit.compareTo(getPricePerUnit(priceInfo.getSecondStrict())) < 0) {
                    if (!DecimalUtils.areEqual(pricePerUnit, BigDecimal.ZERO)) {
                        result.put(key, Pair.create(priceList, pli));
                    }
                }
            }
        }
        // Maps.transformValues returns a live view, so a new FoodcostMinPriceInfo is built each
        // time a value is read.
        return Maps.transformValues(result, pair -> new FoodcostMinPriceInfo(pair.getFirstStrict(), pair.getSecondStrict(), false));
    }

    @NotNull
    private static Map<Product, FoodcostMinPriceInfo> getMinPricesFromIndependentPriceLists(@Nullable Collection<Product> products, FoodcostPricesSource source) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getMinPricesFromIndependentPriceLists");
        }

        final IndependentPriceListTable priceListTable = RestoServiceLocator.get(IndependentPriceListTable.class);
        final Collection<IndependentPriceList> priceLists = priceListTable.getAllByDate(source.getDateTo()).values();
        final Map<Product, Pair<IndependentPriceList, IndependentPriceListItem>> result = Maps.newHashMap();
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Found %d IndependentPriceList(s)", priceLists.size()));
        }
        for (final IndependentPriceList priceList : priceLists) {
            if (priceList.getDateFrom().before(source.getDateFrom())) {
                continue;
            }
            for (final IndependentPriceListItem pli : priceList.getAllItems()) {
                final Product nativeProduct = pli.getNativeProduct();
                if (pli.isDeleted() || (products != null && !products.contains(nativeProduct))) {
                    continue;
                }

                final Pair<IndependentPriceList, IndependentPriceListItem> priceInfo = result.get(nativeProduct);
                final BigDecimal pricePerUnit = getPricePerUnit(pli);
                if (priceInfo == null || pricePerUnit.compareTo(getPricePerUnit(priceInfo.getSecondStrict())) < 0) {
                    if (!DecimalUtils.areEqual(pricePerUnit, BigDecimal.ZERO)) {
                        result.put(nativeProduct, Pair.create(priceList, pli));
                    }
                }
            }
        }
        return Maps.transformValues(result, pair -> new FoodcostMinPriceInfo(pair.getFirstStrict(), pair.getSecondStrict(), false));
    }

    /**
     * Merges the sources into minimum prices. When two of the maps are empty, the third map's
     * values are returned as they are. Otherwise there is one candidate per product-supplier key
     * of the first two maps: the cheapest per-unit price among that key's invoice price, supplier
     * list price and the product's independent list price. Products present only in the third map
     * get no entry in that case.
     */
    @NotNull
    private static Collection<FoodcostMinPriceInfo> mergePrices(
            final Map<Pair<Product, User>, FoodcostMinPriceInfo> map1,
            final Map<Pair<Product, User>, FoodcostMinPriceInfo> map2,
            final Map<Product, FoodcostMinPriceInfo> map3
    ) {
        if (map1.isEmpty() && map2.isEmpty()) {
            return map3.values();
        }

        if (map2.isEmpty() && map3.isEmpty()) {
            return map1.values();
        }

        if (map1.isEmpty() && map3.isEmpty()) {
            return map2.values();
        }

        final Set<Pair<Product, User>> keys = Sets.newHashSet(map1.keySet());
        keys.addAll(map2.keySet());

        final HashSet<FoodcostMinPriceInfo> result = Sets.newHashSet();
        for (final Pair<Product, User> product : keys) {
            final FoodcostMinPriceInfo price1 = map1.get(product);
            final FoodcostMinPriceInfo price2 = map2.get(product);
            final FoodcostMinPriceInfo price3 = map3.get(product.getFirst());

            final FoodcostMinPriceInfo resultPrice = getMinFromInfo(getMinFromInfo(price1, price2), price3);
            if (resultPrice != null) {
                result.add(resultPrice);
            }
        }
        return result;
    }

    /**
     * Null-tolerant minimum by price per unit. On a tie info2 wins because the comparison is
     * strict.
     */
    @Nullable
    private static FoodcostMinPriceInfo getMinFromInfo(@Nullable final FoodcostMinPriceInfo info1, @Nullable final FoodcostMinPriceInfo info2) {
        if (info1 == null) {
            return info2;
        } else if (info2 == null) {
            return info1;
        } else {
            return (info1.getPricePerUnit().compareTo(info2.getPricePerUnit()) < 0) ? info1 : info2;
        }
    }

    /**
     * @return Возвращает карту: продукт - средняя цена
     */
    @NotNull
    public Map<Product, BigDecimal> getAveragePrices(@NotNull final Collection<Product> products, @NotNull final Date dateFrom, @NotNull final Date dateTo) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getAveragePrices");
        }

        final Map<Product, List<Pair<BigDecimal, BigDecimal>>> pricesAndAmounts = Maps.newHashMap();
        enumInvoices(products, dateFrom, dateTo, item -> {
            if (!DecimalUtils.areEqual(item.getAmount(), BigDecimal.ZERO)) {
                pricesAndAmounts.computeIfAbsent(item.getProduct(), k -> Lists.newArrayList())
                        .add(new Pair<>(getPricePerUnit(item), item.getAmount()));
            }
        });
        final Map<Product, BigDecimal> result = new HashMap<>();

        for (final Map.Entry<Product, List<Pair<BigDecimal, BigDecimal>>> entry : pricesAndAmounts.entrySet()) {
            final BigDecimal averagePrice = calculateAveragePrice(entry.getValue());
            if (DecimalUtils.areEqual(averagePrice, BigDecimal.ZERO)) {
                continue;
            }
            result.put(entry.getKey(), averagePrice);
        }
        return result;
    }

    /**
     * Вычисление средней цены.
     * @see #getAveragePrices
     * @param pricesAndAmounts пары значений "цена" и "количество"
     * @return средняя цена
     */
    public static BigDecimal calculateAveragePrice(final Collection<Pair<BigDecimal, BigDecimal>> pricesAndAmounts) {
        final BigDecimal totalAmount = DecimalUtils.sum(pricesAndAmounts, Pair::getSecondStrict);
        if (DecimalUtils.areEqual(totalAmount, BigDecimal.ZERO)) {
            return BigDecimal.ZERO;
        }
        final BigDecimal sum = DecimalUtils.sum(
                pricesAndAmounts,
                pair -> pair.getFirstStrict().multiply(pair.getSecondStrict())
        );
        return DecimalUtils.areEqual(totalAmount, BigDecimal.ZERO)
                    ? BigDecimal.ZERO
                    : DEFAULT_DECIMAL_STRATEGY.divide(sum, totalAmount);
    }

    /**
     * Построение записей о вхождении ингредиента в блюда
     */
    @NotNull
    private static List<FoodcostReentranceRecord> buildReentranceRecords(@NotNull final Product ingredient,
                                                                         @NotNull final Collection<FoodcostSessionRecord> records,
                                                                         @NotNull final Collection<FoodcostDishSalesInfo> researchPeriodSalesInfos,
                                                                         @Nullable final Collection<FoodcostDishSalesInfo> basePeriodSalesInfos) {
        // One record per dish containing the ingredient. Each pairs the dish's session records
        // with its research-period sales info and, when base infos are given, its base-period
        // info.
        return records.stream()
                .collect(Collectors.groupingBy(FoodcostSessionRecord::getDish))
                .entrySet().stream()
                .map(entry -> {
                    final ProductSizeKey dish = entry.getKey();

                    final List<FoodcostDishSalesInfo> filteredResearchPeriodInfos = researchPeriodSalesInfos.stream()
                            .sorted()
                            .filter(info -> info.getDish().equals(dish))
                            .collect(Collectors.toList());

                    // The two-argument getOnlyElement returns null for no match and throws if
                    // several infos match. buildSessionRecords makes one info per dish, so exactly
                    // one is expected.
                    final FoodcostDishSalesInfo researchPeriodInfo = Iterables.getOnlyElement(filteredResearchPeriodInfos, null);

                    if (researchPeriodInfo == null) {
                        // A dish seen in session records but missing from the research infos stops
                        // the whole report.
                        throw Exceptions.illegalState("Can't find sales information for %s [%s] in research period", dish.toString(), dish.getProduct().getId());
                    }

                    FoodcostDishSalesInfo basePeriodInfo = null;
                    if (basePeriodSalesInfos != null) {
                        basePeriodInfo = basePeriodSalesInfos.stream()
                                .sorted()
                                .filter(info -> info.getDish().equals(dish))
                                .findFirst()
                                .orElse(new FoodcostDishSalesInfo(dish, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
                    }

                    final List<FoodcostSessionRecord> recordsForDish = entry.getValue();
                    final BigDecimal ingredientAmountSum = DecimalUtils.sum(recordsForDish, FoodcostSessionRecord::getIngredientAmount);
                    BigDecimal ingredientCostPercent = BigDecimal.ZERO;
                    if (!DecimalUtils.areEqual(ingredientAmountSum, BigDecimal.ZERO)) {
                        // Amount-weighted share of the dish cost. Records (amount 2, share 0.1)
                        // and (amount 3, share 0.2) give (0.2 + 0.6) / 5 = 0.16. A zero total
                        // amount keeps zero.
                        ingredientCostPercent = DEFAULT_DECIMAL_STRATEGY.divide(
                                DecimalUtils.sum(recordsForDish, sessionRecord ->
                                        DEFAULT_DECIMAL_STRATEGY.multiply(sessionRecord.getIngredientAmount(), sessionRecord.getIngredientCostPercent())),
                                ingredientAmountSum);
                    }
                    // For example, 120 sold in the research period and 100 in the base period give
                    // 20. With no base infos at all, base counts as zero.
                    final BigDecimal deltaAmount = researchPeriodInfo.getAmount().subtract(basePeriodInfo == null ? BigDecimal.ZERO : basePeriodInfo.getAmount());
                    // Scans every record passed in, not only this dish's group, keeping those of
                    // this ingredient and dish.
                    final BigDecimal ingredientAmountInDish =
                            records.stream()
                                    .filter(record -> record.getIngredient().equals(ingredient) && record.getDish().equals(researchPeriodInfo.getDish()))
                                    .map(FoodcostSessionRecord::getIngredientAmount)
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);

                    return new FoodcostReentranceRecord(ingredient,
                            dish,
                            ingredientCostPercent,
                            ingredientAmountInDish,
                            researchPeriodInfo.getSum(),
                            researchPeriodInfo.getCost(),
                            basePeriodInfo == null ? BigDecimal.ZERO : basePeriodInfo.getSum(),
                            basePeriodInfo == null ? BigDecimal.ZERO : basePeriodInfo.getCost(),
                            deltaAmount);
                }).collect(Collectors.toList());
    }

    /**
     * Amount-weighted markup. A null markup counts as zero but its amount still enters the
     * denominator: (2, 0.3) and (2, null) give 0.6 / 4 = 0.15. A zero total amount returns null,
     * which buildPriceDynamicsRecord treats as an unknown markup.
     */
    @Nullable
    private static BigDecimal calcAverageMarkup(final Collection<FoodcostSessionRecord> records) {
        final BigDecimal totalAmount = DecimalUtils.sum(records, FoodcostSessionRecord::getIngredientAmount);
        if (DecimalUtils.areEqual(totalAmount, BigDecimal.ZERO)) {
            return null;
        }
        final BigDecimal sumMarkup = DecimalUtils.sum(records, sessionRecord ->
                sessionRecord.getIngredientAmount().multiply(Util.guardNull(sessionRecord.getMarkup(), BigDecimal.ZERO)));
        return DecimalUtils.areEqual(totalAmount, BigDecimal.ZERO)
                ? null
                : DEFAULT_DECIMAL_STRATEGY.divide(sumMarkup, totalAmount);
    }

    /**
     * Feeds each matching incoming invoice item to itemProcessor inside a Hibernate session.
     * Invoices are the processed incoming invoices in the interval built by betweenIncludingLower.
     * An invoice is skipped when its supplier is set and not assigned to the departments. An item
     * is skipped when its store's department is outside the set or its product is outside the
     * products filter.
     */
    private void enumInvoices(@Nullable Collection<Product> products, @NotNull final Date dateFrom, @NotNull final Date dateTo, Consumer<IncomingInvoiceItem> itemProcessor) {
        HibernateSession.exec(() -> {
            final IntervalCriteria<Date> dateCriteria = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("enumInvoices %s", dateCriteria));
            }
            final DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);
            final Collection<IncomingInvoice> incomingInvoices = dao.getProcessedInvoicesByDepartmentsAndSupplier(IncomingInvoice.class, dateCriteria, departments, null);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Found %d invoice(s)", incomingInvoices.size()));
            }
            for (final IncomingInvoice invoice : incomingInvoices) {
                final User supplier = invoice.getSupplier();
                if (supplier != null && !supplier.isAssignedToDepartments(departments)) {
                    continue;
                }
                for (final IncomingInvoiceItem item : invoice.getItems()) {
                    if ((departments != null && !departments.contains(item.getStore().getDepartment()))
                            || (products != null && !products.contains(item.getProduct()))) {
                        continue;
                    }
                    itemProcessor.accept(item);
                }
            }
        });
    }

    @NotNull
    private Collection<Store> getStores() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.getAllNotDeletedCopy(Store.class).stream()
                .filter(store -> departments == null || departments.contains(store.getDepartment()))
                .collect(Collectors.toSet());
    }

    /**
     * VAT accounting picks the price with or without VAT. A container with a non-zero count
     * divides it, so 120 per box of 12 gives 10. With no container or a zero count, the price is
     * used as it is.
     */
    public static BigDecimal getPricePerUnit(final IncomingInvoiceItem item) {
        final Container container = item.getContainer();
        final BigDecimal price = (getVatAccounting() == VatAccounting.VAT_INCLUDED_IN_PRICE) ? item.getPrice() : item.getPriceWithoutNds();
        return (container == null || areEqual(container.getCount(), BigDecimal.ZERO))
                ? price
                : DEFAULT_DECIMAL_STRATEGY.divide(price, container.getCount());
    }

    /**
     * Price-list variant: the container is resolved by id on the item's product and the cost price
     * is divided the same way. The VAT mode is not consulted.
     */
    private static BigDecimal getPricePerUnit(AbstractIncomingPriceListItem pli) {
        final Container container = pli.getNativeProduct().getContainerById(pli.getContainerId());
        return (container == null || areEqual(container.getCount(), BigDecimal.ZERO))
                ? pli.getCostPrice()
                : DEFAULT_DECIMAL_STRATEGY.divide(pli.getCostPrice(), container.getCount());
    }

    /**
     * Read from the corporation singleton on each call, so every price comparison uses the current
     * setting.
     */
    private static VatAccounting getVatAccounting() {
        return RestoServiceLocator.get(EntityManager.class).getSingleton(Corporation.class).getVatAccounting();
    }

}
