/*
 * Computes new sale prices for product-size pairs in one department on one date. It applies a
 * markup, optionally VAT, and the options' rounding rule to a source price, which is either the
 * current product cost or the previous day's price-list price. With a threshold percent set, only
 * products whose cost moved at least that much since their last price change are priced, and the
 * rest are left out of the result. Costs and department stores are loaded lazily and cached in
 * fields, so an instance serves calculations over one fixed product set and date.
 */
package resto.back.store;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.RestoException;
import resto.back.pricing.ClientPriceCategory;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dao.PriceListItemDao;
import resto.chain.menu.dao.PriceListTable;
import resto.core.RestoServiceLocator;
import resto.rpc.NotTransacted;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.EvaluableDecimalValue;

class SingleDepartmentPriceBuilder {

    @Nullable
    private final ClientPriceCategory priceCategory;
    @NotNull
    private final ProductPriceMarkupOptions options;
    @NotNull
    private final Date date;
    @NotNull
    private final Set<ProductSizeKey> products;
    /**
     * Может быть null, если источник цены - не предыдущая цена
     */
    @Nullable
    private final DepartmentEntity department;

    /**
     * Filled on the first getCosts call; null means not loaded yet.
     */
    @Nullable
    private Map<ProductSizeKey, BigDecimal> costs = null;
    /**
     * Filled by getDepartmentStores; stays null when there is no department.
     */
    @Nullable
    private Set<Store> departmentStores = null;

    SingleDepartmentPriceBuilder(@Nullable final ClientPriceCategory priceCategory,
                                 @NotNull final ProductPriceMarkupOptions options,
                                 @Nullable final Date date,
                                 @NotNull final Set<ProductSizeKey> products,
                                 @Nullable final DepartmentEntity department) {
        // Previous prices are read from this department's price list, so that source kind cannot
        // work without a department.
        if (department == null && options.getPriceSourceKind() == ProductPriceMarkupPriceSourceKind.PREVIOUS_PRICE) {
            throw RestoException.format("Department cannot be null");
        }
        this.priceCategory = priceCategory;
        this.options = options;
        // A null date means the current moment.
        this.date = date == null ? new Date() : DateUtils.copyDateNotNull(date);
        // The products are copied into a new set, so later changes to the caller's set do not
        // affect this builder.
        this.products = Sets.newHashSet(products);
        this.department = department;
    }

    /**
     * Заполняем таблицу новых цен на дату date для блюд из products. Даты последнего изменения цен
     * у разных продуктов могут не совпадать.
     */
    @UsesDB
    Map<ProductSizeKey, BigDecimal> buildPricesMap() {
        // Previous-price sourcing is rejected unless VAT counts as part of the markup, because
        // calculateAndRoundPrice would otherwise add VAT on top of the source price.
        if (!options.isNdsIncludedInMarkup() &&
                options.getPriceSourceKind() == ProductPriceMarkupPriceSourceKind.PREVIOUS_PRICE) {
            throw RestoException.format("When the source price kind is equal to previous price, " +
                    "the VAT must be included in markup.");
        }
        // A null or zero threshold prices every product; otherwise only products passing
        // isThresholdExceeded appear in the map.
        return DecimalUtils.isNullOrZero(options.getThresholdPercent()) ?
                calculatePricesWithoutThresholdCheck() : calculatePricesWithThresholdCheck();
    }

    private Map<ProductSizeKey, BigDecimal> getCosts() {
        if (costs == null) {
            Set<Product> uniqueProducts = products.stream().map(ProductSizeKey::getProduct).collect(Collectors.toSet());
            Map<Product, EvaluableDecimalValue> evaluableCosts =
                    StoreService.getNonEstimatedProductsCost(getDepartmentStores(), department, uniqueProducts, date);
            costs = new HashMap<>(evaluableCosts.size());
            for (ProductSizeKey productSizeKey : products) {
                // Cost is looked up per product, so all sizes of one product share a cost; a
                // product with no returned cost gets zero.
                EvaluableDecimalValue evalCost = evaluableCosts.getOrDefault(productSizeKey.getProduct(),
                        EvaluableDecimalValue.ZERO);
                costs.put(productSizeKey, evalCost.toBigDecimal());
            }
        }
        return costs;
    }

    private Map<ProductSizeKey, BigDecimal> getPreviousPrices() {
        // Reads price-list items valid on the calendar day before the target date.
        Date previousDate = new LocalDate(date).minusDays(1).toDate();
        List<DepartmentEntity> depts = Collections.singletonList(department);
        Set<Product> uniqueProducts = products.stream().map(ProductSizeKey::getProduct).collect(Collectors.toSet());
        Map<PriceListItemKey, PriceListItem> previousPrices = RestoServiceLocator.get(PriceListItemDao.class).
                getPriceListsItemsBy(previousDate, depts, uniqueProducts, false);
        Map<ProductSizeKey, BigDecimal> result = new HashMap<>(previousPrices.size());
        for (Map.Entry<PriceListItemKey, PriceListItem> entry : previousPrices.entrySet()) {
            PriceListItem priceListItem = entry.getValue();
            BigDecimal price;
            // The category price is used only when the item's flag for that category is present
            // and true; otherwise the base price is used, and a missing price becomes zero.
            // Products absent from the price list get no entry, and getCost later reads them as
            // zero.
            if (priceCategory != null && priceListItem.getIncludeForCategories().containsKey(priceCategory) &&
                    priceListItem.getIncludeForCategories().get(priceCategory)) {
                price = priceListItem.getPricesForCategories().get(priceCategory);
            } else {
                price = priceListItem.getPrice();
            }
            if (price == null) {
                price = BigDecimal.ZERO;
            }
            result.put(entry.getKey().getProductSizeKey(), price);
        }
        return result;
    }

    private Map<ProductSizeKey, BigDecimal> calculatePricesWithThresholdCheck() {
        Map<ProductSizeKey, BigDecimal> result = Maps.newHashMap();
        // Each product's previous cost is taken on the date of its own last price change, so
        // products whose prices changed on different days are compared against different dates.
        Map<ProductSizeKey, BigDecimal> previousCosts = getCostsOnDates(getDepartmentStores(), getLastPriceChangeDates());
        Map<ProductSizeKey, BigDecimal> currentCosts = getCosts();
        // With cost-price sourcing, the current costs already loaded serve as the source prices,
        // with no second query.
        Map<ProductSizeKey, BigDecimal> sourcePrices = options.getPriceSourceKind() == ProductPriceMarkupPriceSourceKind.COST_PRICE ?
                currentCosts : getPreviousPrices();
        for (ProductSizeKey productSizeKey : products) {
            BigDecimal currentCost = getCost(currentCosts, productSizeKey);
            BigDecimal previousCost = getCost(previousCosts, productSizeKey);
            // Products below the threshold are left out of the map entirely; they are not given
            // their old price.
            if (isThresholdExceeded(currentCost, previousCost)) {
                result.put(productSizeKey, calculateAndRoundPrice(productSizeKey, getCost(sourcePrices, productSizeKey)));
            }
        }
        return result;
    }

    private Map<ProductSizeKey, BigDecimal> calculatePricesWithoutThresholdCheck() {
        Map<ProductSizeKey, BigDecimal> result = Maps.newHashMap();
        Map<ProductSizeKey, BigDecimal> sourcePrices = options.getPriceSourceKind() == ProductPriceMarkupPriceSourceKind.COST_PRICE ?
                getCosts() : getPreviousPrices();
        for (ProductSizeKey productSizeKey : products) {
            BigDecimal cost = getCost(sourcePrices, productSizeKey);
            result.put(productSizeKey, calculateAndRoundPrice(productSizeKey, cost));
        }
        return result;
    }

    private boolean isThresholdExceeded(@NotNull BigDecimal cost, @NotNull BigDecimal previousCost) {
        // A zero previous cost, which includes any product with no recorded previous cost, always
        // counts as exceeded, and this also keeps the division below from dividing by zero.
        if (previousCost.signum() == 0 || DecimalUtils.isNullOrZero(options.getThresholdPercent())) {
            return true;
        }
        // The change is |previous − current| / previous, expressed as a percentage. Previous 100
        // and current 110 give −0.1, then 10 after moving the point and taking the absolute value;
        // a threshold of 10 passes (10 ≤ 10) and a threshold of 15 does not.
        BigDecimal costChangePercent = DecimalUtils.
                MATH_MONEY_STRATEGY.divide(previousCost.subtract(cost), previousCost).movePointRight(2).abs();
        return options.getThresholdPercent().compareTo(costChangePercent) <= 0;
    }

    @NotNull
    private static BigDecimal getCost(Map<ProductSizeKey, BigDecimal> costs, ProductSizeKey productSizeKey) {
        return costs.containsKey(productSizeKey) ? costs.get(productSizeKey) : BigDecimal.ZERO;
    }

    private Map<ProductSizeKey, BigDecimal> getCostsOnDates(Set<Store> stores, HashMultimap<Date, Product> changeDates) {
        Map<ProductSizeKey, BigDecimal> result = Maps.newHashMap();
        // Runs one cost query per distinct change date, covering only the products whose last
        // change fell on it. A product listed under several dates ends with the cost from
        // whichever date is iterated last.
        for (Date costDate : changeDates.keySet()) {
            Set<Product> productsOnDate = changeDates.get(costDate);
            Map<Product, EvaluableDecimalValue> prevCosts =
                    StoreService.getNonEstimatedProductsCost(stores, department, productsOnDate, costDate);
            for (ProductSizeKey productSizeKey : products) {
                // only products whose last price change was on this date
                if (!productsOnDate.contains(productSizeKey.getProduct())) {
                    continue;
                }
                BigDecimal cost = prevCosts.getOrDefault(productSizeKey.getProduct(), EvaluableDecimalValue.ZERO)
                        .toBigDecimal();
                result.put(productSizeKey, cost);
            }
        }
        return result;
    }

    private BigDecimal calculateAndRoundPrice(@NotNull ProductSizeKey productSizeKey,
                                              @NotNull BigDecimal sourcePrice) {
        BigDecimal price;
        // An absolute markup value takes priority over any percentage. Otherwise the option's
        // percent is used, falling back to the product's markup for this department, or to its
        // general markup when there is no department.
        if (options.getMarkupValue() == null) {
            BigDecimal markupPercent = options.getMarkupPercent();
            if (markupPercent == null) {
                markupPercent = department == null ? productSizeKey.getProduct().getPriceMarkupPercent() :
                        productSizeKey.getProduct().getPriceMarkupFor(department);
            }
            BigDecimal priceMarkup = StoreUtil.getPercentAsMultiplier(markupPercent);
            price = sourcePrice.add(sourcePrice.multiply(priceMarkup));
        } else {
            price = sourcePrice.add(options.getMarkupValue());
        }
        // VAT is added only when the markup does not already count it. The rate comes from the
        // options, else from the product's tax category, else it is zero, and it is applied to the
        // marked-up price before the final rounding.
        if (!options.isNdsIncludedInMarkup()) {
            BigDecimal ndsPercent = options.getNdsPercent();
            TaxCategory taxCategory = productSizeKey.getProduct().getTaxCategory();
            if (ndsPercent == null) {
                if (taxCategory == null) {
                    ndsPercent = BigDecimal.ZERO;
                } else {
                    ndsPercent = taxCategory.getVatPercent();
                }
            }
            ndsPercent = StoreUtil.getPercentAsMultiplier(ndsPercent);
            price = price.add(price.multiply(ndsPercent));
        }
        return options.getRoundRule().round(price);
    }

    @Nullable
    private Set<Store> getDepartmentStores() {
        // Loaded once per instance. With no department this returns null, and the cost lookups
        // then receive null stores.
        if (department != null && departmentStores == null) {
            departmentStores = new HashSet<>(CorporationService.getStores(department));
        }

        return departmentStores;
    }

    @NotTransacted
    private HashMultimap<Date, Product> getLastPriceChangeDates() {
        Set<Product> uniqueProducts = products.stream().map(ProductSizeKey::getProduct).collect(Collectors.toSet());
        // Takes the price-list items valid on the target date and treats each item's start date as
        // that product's last price change. Grouping products by date lets getCostsOnDates query
        // once per date instead of once per product, and the multimap drops a product repeated
        // under the same date.
        Collection<PriceListItem> priceListItems = RestoServiceLocator.get(PriceListTable.class).
                getPriceListItemsBy(date, Collections.singleton(department), uniqueProducts, false).values();
        HashMultimap<Date, Product> result = HashMultimap.create();
        for (PriceListItem priceListItem : priceListItems) {
            result.put(priceListItem.getDateFrom(), priceListItem.getProduct());
        }
        return result;
    }
}
