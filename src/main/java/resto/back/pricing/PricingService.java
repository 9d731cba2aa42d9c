/*
 * Computes selling prices from price lists, product defaults and pricing strategies, and exposes
 * these calculations as remote operations. The two strategy operations apply a PricingStrategy to
 * every base price and keep the keys. The single-product lookups read the price list item in
 * effect on a date for a product and department, and fall back to the product's defaults when
 * there is none. getPricesIncludedInMenu is the bulk form: it loads items once per business day
 * through getConvertPrices, expands products into their active sizes and picks a scheduled or base
 * item per department. Markup calculations are handed to a per-department or per-store builder.
 */
package resto.back.pricing;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.back.store.Store;
import resto.back.store.TaxCategory;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dao.PriceListTable;
import resto.core.RestoServiceLocator;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.ProductHelper;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

/**
 * Сервис для расчета цен.
 */
@RemoteService(name = "pricing")
public class PricingService {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Limit on how many "several active schedule price lists" messages getPricesIncludedInMenu
     * logs at warn level; later ones go to trace.
     */
    private static final int SPAM_MAX_COUNT = 10;

    /**
     * Рассчитать цены по прайс-листам по категориям
     *
     * @param basePrices - прайс-лист(цены)
     * @param strategy   - стратегия расчета цены
     * @return ключ - PriceListItemKey, значение - рассчитанная цена
     */
    @Op
    @NotTransacted
    public static Map<PriceListItemKey, BigDecimal> calculatePricesForCategory(
            @Arg("basePrices") @NotNull Map<PriceListItemKey, BigDecimal> basePrices,
            @Arg("strategy") @NotNull PricingStrategy strategy) {
        // Each key keeps its original value's strategy result; an empty input gives an empty map,
        // and the strategy is called once per entry.
        Map<PriceListItemKey, BigDecimal> result = Maps.newHashMapWithExpectedSize(basePrices.size());
        for (Map.Entry<PriceListItemKey, BigDecimal> entry : basePrices.entrySet()) {
            result.put(entry.getKey(), strategy.calculatePrice(entry.getValue()));
        }
        return result;
    }

    /**
     * Рассчитать цены по прайс-листам по категориям
     *
     * @param basePrices - прайс-лист(цены)
     * @param strategy   - стратегия расчета цены
     * @return ключ - ProductSizeKey, значение - рассчитанная цена
     */
    @Op
    @NotTransacted
    public static Map<ProductSizeKey, BigDecimal> calculatePricesForCategoryForMenuTemplate(
            @Arg("basePrices") @NotNull Map<ProductSizeKey, BigDecimal> basePrices,
            @Arg("strategy") @NotNull PricingStrategy strategy) {
        // Same per-entry mapping as calculatePricesForCategory, but keyed by product and size as
        // menu templates need.
        Map<ProductSizeKey, BigDecimal> result = Maps.newHashMapWithExpectedSize(basePrices.size());
        for (Map.Entry<ProductSizeKey, BigDecimal> entry : basePrices.entrySet()) {
            result.put(entry.getKey(), strategy.calculatePrice(entry.getValue()));
        }
        return result;

    }

    /**
     * Получить цены для данной категории покупателей.
     * По каждому продукту берется прайс-лист по продукту и подразделению. Если цена для категории не определена,
     * то берется основная цена прайс-листа.
     * Если прайс-листа нет, то цена берется из цены продажи продукта по умолчанию.
     */
    public static @NotNull Map<Product, BigDecimal> getPricesForCategory(
            @Arg("category") @Nullable ClientPriceCategory category,
            @Arg("products") @NotNull Set<Product> products,
            @Arg("department") @NotNull DepartmentEntity department,
            @Arg("date") @NotNull Date date) {
        Map<Product, BigDecimal> result = Maps.newHashMapWithExpectedSize(products.size());
        for (Product product : products) {
            BigDecimal price;
            // The item is looked up by product and department only, so it is the item in effect on
            // the given date for that pair.
            PriceListItem item = PriceListTable.getInstance().getByDate(new PriceListItemKey(product, department), date);
            if (item != null) {
                Map<ClientPriceCategory, BigDecimal> pricesForCategories = item.getPricesForCategories();
                // A null category, or a category with no own price in the item, falls back to the
                // item's base price.
                if (category != null && pricesForCategories.containsKey(category)) {
                    price = pricesForCategories.get(category);
                } else {
                    price = item.getPrice();
                }
            } else {
                // Only when no price list item exists on that date is the product's default sale
                // price used.
                price = product.getDefaultSalePrice();
            }

            // проверка на null
            price = DecimalUtils.guardNulls(price);

            result.put(product, price);
        }
        return result;

    }

    public static
    @Nullable
    TaxCategory getTaxCategory(@NotNull DepartmentEntity department,
                               @NotNull Product product,
                               @Nullable ProductSize productSize,
                               @NotNull Date date) {
        // Without this licensed module the method returns null even if a price list item has a tax
        // category.
        if (!LicenseService.isModulePresent(ModuleId.TAXCATEGORY_IN_PRICECHANGEORDER.getValue())) {
            return null;
        }
        // The key includes the product size (which may be null) and a null fourth component, and
        // the item is resolved as of the given date.
        PriceListItem item = PriceListTable.getInstance()
                .getByDate(new PriceListItemKey(department, product, productSize, null), date);
        // A missing item and an item without a tax category both give null.
        return item == null ? null : item.getTaxCategory().getOrElse((TaxCategory) null);
    }

    /**
     * Цены и признаки включения в меню по каждому продукту (и размеру) для каждого подразделения и категории.
     * Если прайс-листа нет, берутся цена продажи и признак включения в меню продукта по умолчанию.
     */
    public static @NotNull
    Map<ProductSizeKey, Map<DepartmentPriceCategoryKey, PriceIncludedPair>> getPricesIncludedInMenu(
            @NotNull Set<Product> products, @NotNull Set<DepartmentEntity> departments,
            @NotNull Date dateTime, boolean isUseScheduledPriceList) {
        final Map<ProductSizeKey, Map<DepartmentPriceCategoryKey, PriceIncludedPair>> result = Maps.newHashMap();

        // Business days are taken from the current moment, not from dateTime, and each
        // department's start of day comes from its own settings.
        final Date now = new Date();
        final Map<Date, Set<DepartmentEntity>> departmentsWithBusinessDay = Maps.newHashMap();
        for (DepartmentEntity department : departments) {
            final Date businessDay = department.getBusinessDateSettings().getStartOfDay(now);
            // Departments sharing a start of business day are grouped so that price list items are
            // loaded with one query per distinct day, not per department.
            departmentsWithBusinessDay.computeIfAbsent(businessDay, k -> new HashSet<>()).add(department);
        }
        final Map<PriceListItemKey, Pair<PriceListItem, Collection<PriceListItem>>> prices = Maps.newHashMap();
        for (Map.Entry<Date, Set<DepartmentEntity>> entry : departmentsWithBusinessDay.entrySet()) {
            prices.putAll(getConvertPrices(products, entry.getValue(), entry.getKey()));
        }

        final Collection<ProductSizeKey> productWithSizes = Sets.newHashSet();
        for (Product product : products) {
            // Only sizes on the product's active scale count; sizes from another scale are
            // dropped.
            final Collection<ProductSize> activeProductSizes = ProductHelper.getActiveProductSizes(product)
                    .stream()
                    .filter(productSize -> Objects.equals(productSize.getProductScale(), product.getProductScaleActive()))
                    .collect(Collectors.toList());
            if (activeProductSizes.isEmpty()) {
                // A product with no matching sizes gets one key with a null size, so it still
                // appears in the result.
                productWithSizes.add(ProductSizeKey.of(product, null));
            } else {
                productWithSizes.addAll(activeProductSizes.stream()
                        .map(productSize -> ProductSizeKey.of(product, productSize))
                        .collect(Collectors.toList()));
            }
        }

        // Counts products with more than one active scheduled item during this call; it drives the
        // warn/trace switch and the summary below.
        int spamCount = 0;
        for (ProductSizeKey productWithSize : productWithSizes) {
            Map<DepartmentPriceCategoryKey, PriceIncludedPair> productPrices = Maps.newHashMapWithExpectedSize(departments.size());

            for (DepartmentEntity department : departments) {
                final Product product = productWithSize.getProduct();

                // The lookup key uses ID_ANY_SCHEDULE, so it must match the partial keys
                // getConvertPrices indexes items by; a product, size and department with no loaded
                // items yields null here.
                final Pair<PriceListItem, Collection<PriceListItem>> priceListItems =
                        prices.get(new PriceListItemKey(department, product, productWithSize.getProductSize(),
                                PriceListItemKey.ID_ANY_SCHEDULE));
                PriceListItem selectedPriceList = null;
                if (priceListItems != null) {
                    // Scheduled items are considered only when the caller asks for them and at
                    // least one was loaded.
                    if (isUseScheduledPriceList &&
                            priceListItems.getSecond() != null &&
                            !priceListItems.getSecond().isEmpty()) {
                        // Every item in the second collection was picked as scheduled, so a null
                        // schedule breaks that rule and throws with the item in the message;
                        // activity is checked at dateTime.
                        final Collection<PriceListItem> activeSchedulePriceLists = priceListItems.getSecond().stream()
                                .filter(i -> Objects.requireNonNull(i.getSchedule(),
                                        () -> String.format("Scheduled item expected: %s", i))
                                        .isActiveAt(new LocalDateTime(dateTime)))
                                .collect(Collectors.toList());
                        if (activeSchedulePriceLists.size() > 1) {
                            // The counter is pre-incremented, so the first nine products with
                            // duplicates log at warn and the tenth onward at trace.
                            final RestoLoggerForLevel restoLoggerForLevel = ++spamCount < SPAM_MAX_COUNT ? LOG.warn : LOG.trace;
                            restoLoggerForLevel.format("There are %d active schedule price lists for %s at %tF %<tT, using oldest one: %s",
                                    activeSchedulePriceLists.size(), productWithSize, dateTime, activeSchedulePriceLists);
                        }
                        // With several active items, the first in collection order wins; that
                        // order is the one in which the table returned the items.
                        selectedPriceList = activeSchedulePriceLists.stream().findFirst().orElse(null);
                    }
                    // Reached when scheduled lists are off, none is active, or none exists; the
                    // base item may itself be null if only scheduled items were loaded, which
                    // leads to the defaults branch below.
                    if (selectedPriceList == null) {
                        selectedPriceList = priceListItems.getFirst();
                    }
                }

                if (selectedPriceList != null) {
                    final Map<ClientPriceCategory, BigDecimal> pricesForCategories =
                            selectedPriceList.getPricesForCategories();
                    final Map<ClientPriceCategory, Boolean> includedForCategories =
                            selectedPriceList.getIncludeForCategories();

                    // цена по умолчанию
                    productPrices.put(
                            new DepartmentPriceCategoryKey(department, null),
                            new PriceIncludedPair(DecimalUtils.guardNulls(selectedPriceList.getPrice()),
                                    selectedPriceList.isIncluded()));

                    // цена в скидочных категориях
                    for (Map.Entry<ClientPriceCategory, Boolean> entry : includedForCategories.entrySet()) {
                        ClientPriceCategory category = entry.getKey();
                        Boolean includedForCategory = entry.getValue();

                        // A category listed only in the inclusion map takes the item's base price;
                        // a category present only in the price map gets no entry at all, because
                        // the loop walks the inclusion map.
                        final BigDecimal price = pricesForCategories.containsKey(category) ?
                                pricesForCategories.get(category) : selectedPriceList.getPrice();
                        productPrices.put(
                                new DepartmentPriceCategoryKey(department, category),
                                new PriceIncludedPair(DecimalUtils.guardNulls(price), includedForCategory));
                    }
                } else {
                    // Without any item only the null-category entry is written, using the
                    // product's default price and default menu inclusion.
                    productPrices.put(new DepartmentPriceCategoryKey(department, null),
                            new PriceIncludedPair(DecimalUtils.guardNulls(product.getDefaultSalePrice()),
                                    product.isDefaultIncludedInMenu()));
                }
            }
            result.put(productWithSize, productPrices);
        }
        // The summary is printed only when more than ten products had duplicates; for example 15
        // duplicates give nine warn lines, six trace lines and this summary.
        if (spamCount > SPAM_MAX_COUNT) {
            LOG.warn.format("There were %d total products with duplicate price lists on %tF %<tT, only %d where shown",
                    spamCount, dateTime, SPAM_MAX_COUNT);
        }
        return result;
    }

    /**
     * Loads every price list item for the products and departments on one date and groups them by
     * partial key. For each group it returns the first non-scheduled item as the base and all
     * scheduled items as the second value. For example, a group [base A, scheduled S1, base B,
     * scheduled S2] gives (A, [S1, S2]), and B is ignored.
     */
    private static Map<PriceListItemKey, Pair<PriceListItem, Collection<PriceListItem>>> getConvertPrices(
            @NotNull Set<Product> products,
            @NotNull Set<DepartmentEntity> departments,
            @NotNull Date date
    ) {
        final Map<PriceListItemKey, Pair<PriceListItem, Collection<PriceListItem>>> result = Maps.newHashMap();
        // Multimaps.index keeps the items' iteration order inside each group, so "first
        // non-scheduled" and the scheduled list order follow the order returned by
        // getPriceListsItemsByUnsafe.
        final Multimap<PriceListItemKey, PriceListItem> prices = Multimaps.index(
                RestoServiceLocator.get(PriceListTable.class)
                        .getPriceListsItemsByUnsafe(date, departments, products, false).values(), item -> item.getKey().getPartialKey());
        for (Map.Entry<PriceListItemKey, Collection<PriceListItem>> entry : prices.asMap().entrySet()) {
            final Collection<PriceListItem> productPriceLists = entry.getValue();
            final Collection<PriceListItem> schedulePriceLists =
                    productPriceLists.stream()
                            .filter(PriceListItem::isScheduled)
                            .collect(Collectors.toList());
            final PriceListItem basePriceList = productPriceLists.stream()
                    .filter(item -> !item.isScheduled())
                    .findFirst()
                    .orElse(null);
            // The base item is null when a group holds only scheduled items; callers must handle
            // that.
            result.put(entry.getKey(), new Pair<>(basePriceList, schedulePriceLists));
        }
        return result;
    }

    /**
     * Получить цену и признак того, включена ли она в меню, по продукту, подразделению и категории.
     * Если прайс-листа нет -- возвращаются цена продажи продукта по умолчанию и признак включения в меню по умолчанию.
     */
    public static PriceIncludedPair getPriceIncludedInMenuForCategory(
            @Nullable ClientPriceCategory category, @NotNull Product product,
            @NotNull DepartmentEntity department, @NotNull Date date) {
        BigDecimal price;
        boolean includedInMenu;
        // Like getPricesForCategory, the item is found by product and department alone, as of the
        // date.
        PriceListItem item = PriceListTable.getInstance().getByDate(new PriceListItemKey(product, department), date);
        if (item != null) {
            final Map<ClientPriceCategory, BigDecimal> pricesForCategories = item.getPricesForCategories();
            final Map<ClientPriceCategory, Boolean> includedForCategories = item.getIncludeForCategories();
            price = item.getPrice();
            includedInMenu = item.isIncluded();
            // The category overrides price and inclusion separately: a category with only an
            // inclusion flag keeps the base price, and one with only a price keeps the base
            // inclusion.
            if (category != null) {
                if (pricesForCategories.containsKey(category)) {
                    price = pricesForCategories.get(category);
                }
                if (includedForCategories.containsKey(category)) {
                    includedInMenu = includedForCategories.get(category);
                }
            }
        } else {
            // Without an item both values come from the product's defaults, and the category is
            // not consulted.
            price = product.getDefaultSalePrice();
            includedInMenu = product.isDefaultIncludedInMenu();
        }

        // проверка на null
        price = DecimalUtils.guardNulls(price);
        return new PriceIncludedPair(price, includedInMenu);
    }

    /**
     * Immutable pairing of a price with its menu-inclusion flag, as produced by the menu price
     * lookups.
     */
    public static class PriceIncludedPair {
        private final BigDecimal price;
        private final boolean includedInMenu;

        public PriceIncludedPair(BigDecimal price, boolean includedInMenu) {
            this.price = price;
            this.includedInMenu = includedInMenu;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public boolean isIncludedInMenu() {
            return includedInMenu;
        }
    }

    @Op
    @UsesDB
    @IgnoreUsageCheck("RMS-20976")
    public static Map<Product, PricingInfo> calculatePriceMarkupsForDepartment(
            @Arg("department") @NotNull DepartmentEntity department,
            @Arg("pricingParams") @NotNull PricingParameters pricingParams) {
        // All markup work is done by a new builder per call for this one department.
        return new SingleDepartmentPriceBuilder(department, pricingParams).buildPrices();
    }

    @Op
    @UsesDB
    @IgnoreUsageCheck("RMS-20976")
    public static Map<DepartmentEntity, Map<Product, PricingInfo>> calculatePriceMarkupsForDepartments(
            @Arg("departments") @NotNull Collection<DepartmentEntity> departments,
            @Arg("pricingParams") @NotNull PricingParameters pricingParams) {
        // Each department is computed on its own with the same parameters, so the result holds one
        // entry per distinct department.
        Map<DepartmentEntity, Map<Product, PricingInfo>> result = Maps.newHashMapWithExpectedSize(departments.size());
        for (DepartmentEntity department : departments) {
            result.put(department, calculatePriceMarkupsForDepartment(department, pricingParams));
        }
        return result;
    }

    @Op
    @UsesDB
    @IgnoreUsageCheck("RMS-20976")
    public static Map<Product, PricingInfo> calculatePriceMarkupsForStore(
            @Arg("store") @NotNull Store store,
            @Arg("pricingParams") @NotNull PricingParameters pricingParams) {
        return new SingleStorePriceBuilder(store, pricingParams).buildPrices();
    }

    @Op
    @UsesDB
    @IgnoreUsageCheck("RMS-20976")
    public static Map<Store, Map<Product, PricingInfo>> calculatePriceMarkupsForStores(
            @Arg("pricingParamsByStores") @NotNull Map<Store, PricingParameters> pricingParamsByStores) {
        // Unlike the department variant, every store carries its own parameters, and each is
        // computed separately.
        Map<Store, Map<Product, PricingInfo>> result = Maps.newHashMapWithExpectedSize(pricingParamsByStores.size());
        for (Map.Entry<Store, PricingParameters> entry : pricingParamsByStores.entrySet()) {
            Store store = entry.getKey();
            result.put(store, calculatePriceMarkupsForStore(store, entry.getValue()));
        }
        return result;
    }
}
