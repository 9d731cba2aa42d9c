package resto.back.pricing;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreService;
import resto.back.store.StoreUtil;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dao.PriceListTable;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.utils.DecimalUtils;
import resto.utils.EvaluableDecimalValue;
import resto.utils.ProductHelper;

/**
 * Builds prices for the products in pricingParams, using the department and stores supplied by
 * subclasses.
 */
abstract class AbstractPriceBuilder {
    @NotNull
    private final PricingParameters pricingParams;
    @NotNull
    private final Map<Product, BigDecimal> markupsIndex = Maps.newHashMap();
    protected boolean skipProductsWithFixedPrices = true;
    @Nullable
    protected ClientPriceCategory priceCategory;

    AbstractPriceBuilder(@NotNull PricingParameters pricingParams) {
        this.pricingParams = pricingParams;
    }

    @NotNull
    protected abstract DepartmentEntity getDepartment();

    @NotNull
    protected abstract Set<Store> getStores();

    /**
     * Прайсировать указанные в конструкторе товары.
     *
     * @return Цены.
     */
    @NotNull
    public Map<Product, PricingInfo> buildPrices() {
        final Set<Store> stores = getStores();

        final Map<Product, EvaluableDecimalValue> costs = getCosts(stores);

        // Markups are read in a transaction and cached before any price is calculated, because
        // getMarkupPercent reads only from markupsIndex. The index is never cleared, so repeated
        // calls overwrite entries.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            for (Product product : pricingParams.getProducts()) {
                markupsIndex.put(product, product.getPriceMarkupFor(getDepartment()));
            }
        });

        // The threshold comparison is skipped when no threshold is set or when costs come from the
        // last shipment.
        if (DecimalUtils.isNullOrZero(pricingParams.getThresholdPercent()) || pricingParams.isByLastShipment()) {
            return calculatePricesWithoutThresholdCheck(costs);
        } else {
            return calculatePricesWithThresholdCheck(stores, costs);
        }
    }

    /**
     * Рассчитать для каждого продукта значение новой цены из цены закупки {@code costs}.
     * <p>
     * При расчете значения цены учитываются:
     * 1) установка игнорирования цен для продукта (опция "Фиксированная цена");
     * 1) наценка отдела (по-умолчанию из продукта);
     * 2) НДС продукта;
     * 3) способ прайсирования, основанный на раундинге.
     * <p>
     * Рассчитанное значение в зависимости от способа прайсирования возвращается в {@code PricingInfo} на
     * основе полученной из {@code costs} цены или полученное из PriceListEntity
     *
     * @param costs Цены.
     * @return Рассчитанные цены.
     */
    @NotNull
    private Map<Product, PricingInfo> calculatePricesWithoutThresholdCheck(Map<Product, EvaluableDecimalValue> costs) {
        // Every requested product gets an entry, even one without a cost; such products get an
        // empty PricingInfo.
        Map<Product, PricingInfo> result = Maps.newHashMapWithExpectedSize(costs.size());
        for (Product product : pricingParams.getProducts()) {
            BigDecimal cost = getCost(costs, product);
            result.put(product, calculateAndRoundPrice(product, cost));
        }
        return result;
    }

    /**
     * Вернуть цены закупки для продуктов из источника в соответствии с указанными в конструкторе параметрами.
     *
     * @param stores Склады департамента
     * @return Цены закупки.
     */
    @NotNull
    protected Map<Product, EvaluableDecimalValue> getCosts(Set<Store> stores) {
        if (pricingParams.isByLastShipment()) {
            return StoreService.getLastProductCosts(pricingParams.getDate(), stores);
        } else if (pricingParams.isByPriceList()) {
            return getCostByPriceList(getDepartment(),
                    Sets.newHashSet(pricingParams.getProducts()),
                    pricingParams.getDate());
        } else {
            return StoreService.getNonEstimatedProductsCost(stores,
                    getDepartment(),
                    Sets.newHashSet(pricingParams.getProducts()),
                    pricingParams.getDate());
        }
    }

    private Map<Product, EvaluableDecimalValue> getCostByPriceList(DepartmentEntity department,
                                                                   HashSet<Product> products,
                                                                   Date date) {
        final Map<Product, EvaluableDecimalValue> result = new HashMap<>();
        PricingService.getPricesForCategory(priceCategory, products, department, date)
            .forEach((product, value) -> {
                EvaluableDecimalValue previous = result.put(product, new EvaluableDecimalValue(value));
            });
        return result;
    }

    /**
     * Извлечь из исходных данных закупочную цену, соответствующую указанному продукту.
     */
    @NotNull
    private static BigDecimal getCost(@NotNull Map<Product, EvaluableDecimalValue> costs, Product product) {
        // A product with no cost gets zero, which calculateAndRoundPrice treats as "do not price".
        return costs.containsKey(product) ? costs.get(product).toBigDecimal() : BigDecimal.ZERO;
    }

    /**
     * Рассчитать для продукта {@code product} значение новой цены из цены закупки {@code cost}.
     * <p>
     * При расчете значения цены учитываются:
     * 1) установка игнорирования цен для продукта (опция "Фиксированная цена");
     * 1) наценка отдела (по-умолчанию из продукта);
     * 2) НДС продукта;
     * 3) способ прайсирования, основанный на раундинге.
     *
     * @return Цена и детали расчета цены.
     */
    @NotNull
    private PricingInfo calculateAndRoundPrice(@NotNull Product product, @NotNull BigDecimal cost) {
        PricingInfo result = new PricingInfo();

        // Zero cost, or a fixed-price product when skipping is on, yields a PricingInfo with no
        // fields set.
        if (DecimalUtils.isNullOrZero(cost) ||
                (skipProductsWithFixedPrices && product.isFixedPrice())) {
            return result;
        }

        BigDecimal ndsPercent = getNdsPercent(product);
        // A price-list cost already includes VAT, so it becomes the total price as is. VAT is
        // extracted from it and markup is zero.
        if (pricingParams.isByPriceList()) {
            result.setTotalPrice(cost);
            result.setNdsPercent(ndsPercent);
            BigDecimal sumNds = StoreUtil.getSumNds(cost, ndsPercent);
            result.setNds(sumNds);
            result.setNetCost(cost.subtract(sumNds));
            result.setMarkupPercent(BigDecimal.ZERO);
            result.setMarkup(BigDecimal.ZERO);
        } else {
            result.setNetCost(cost);
            BigDecimal markupPercent = getMarkupPercent(product);
            result.setMarkupPercent(markupPercent);

            BigDecimal markupRate = StoreUtil.getPercentAsMultiplier(markupPercent);
            result.setNdsPercent(ndsPercent);
            BigDecimal ndsRate = StoreUtil.getPercentAsMultiplier(ndsPercent);

            // Markup is applied first and VAT on top of it. With multipliers 0.25 and 0.2, cost
            // 100 gives 125 and then 150 before rounding.
            BigDecimal price = cost.add(cost.multiply(markupRate));
            price = price.add(price.multiply(ndsRate));
            price = pricingParams.getRoundRule().round(price);

            result.setTotalPrice(price);
            // VAT and markup are derived from the rounded price, so net cost + markup + VAT equals
            // the total exactly. Any rounding difference ends up in the markup.
            result.setNds(StoreUtil.getSumNds(price, ndsPercent));
            result.setMarkup(price.subtract(result.getNds()).subtract(result.getNetCost()));
        }
        return result;
    }

    /**
     * Вернуть процент наценки в зависимости от заданных параметров прайсирования.
     */
    @NotNull
    private BigDecimal getMarkupPercent(Product product) {
        BigDecimal customMarkupPercent = pricingParams.getCustomMarkupPercent();
        // A custom markup, when given, overrides the per-product markup for every product.
        return (customMarkupPercent != null ? customMarkupPercent : markupsIndex.get(product));
    }

    /**
     * Получение процента НДС продукта в зависимости от заданных параметров прайсирования.
     */
    @NotNull
    private BigDecimal getNdsPercent(Product product) {
        // When VAT is included in the markup, it is zero, so the price is cost plus markup only.
        if (pricingParams.isIncludeNdsInMarkup()) {
            return BigDecimal.ZERO;
        }

        // A null source allows both a custom and a per-document percent. The custom percent wins,
        // then the document value for this product, then the product's own VAT.
        if ((pricingParams.getNdsSource() == null || pricingParams.getNdsSource() == VatValueSource.CUSTOM) &&
                pricingParams.getCustomNdsPercent() != null) {
            return pricingParams.getCustomNdsPercent();
        } else {
            if ((pricingParams.getNdsSource() == null || pricingParams.getNdsSource() == VatValueSource.ORIGINAL) &&
                    pricingParams.getNdsPercentsByDocument() != null && pricingParams.getNdsPercentsByDocument().containsKey(product)) {
                return DecimalUtils.guardNulls(pricingParams.getNdsPercentsByDocument().get(product));
            } else {
                return ProductHelper.getVatPercent(product);
            }
        }
    }

    /**
     * Рассчитать для каждого из указанных продуктов значение новой цены из цены закупки {@code costs}.
     * <p>
     * Параметры прайсирования содержат порог для определения, требуется ли расчет новой цены.
     * Проверяется, достигает ли порога модуль процентного изменения закупочной цены относительно
     * закупочной цены на дату последнего изменения цены продукта.
     * <p>
     * Если условие выполняется, рассчитывается новое значение цены в виде {@code PricingInfo}, используются данные из
     * поля {@code costs} и остальные параметры прайсирования.
     *
     * @param stores Хранилища-источники.
     * @param costs  Цены.
     * @return Рассчитанные цены.
     */
    @NotNull
    private Map<Product, PricingInfo> calculatePricesWithThresholdCheck(Set<Store> stores,
                                                                        Map<Product, EvaluableDecimalValue> costs) {
        // Unlike the unchecked path, products below the threshold get no entry at all.
        Map<Product, PricingInfo> result = Maps.newHashMap();

        // Only products that have a current price-list item get a change date. The rest get a
        // previous cost of zero and are therefore always repriced.
        Map<Product, Date> changeDates = getLastPriceChangeDates();
        Map<Product, EvaluableDecimalValue> previousCosts =
                getCostsOnDates(stores, changeDates);

        for (Product product : pricingParams.getProducts()) {

            BigDecimal cost = getCost(costs, product);
            BigDecimal previousCost = getCost(previousCosts, product);

            if (isThresholdExceeded(cost, previousCost)) {
                result.put(product, calculateAndRoundPrice(product, cost));
            }
        }

        return result;
    }

    /**
     * Получить для каждого продукта {@code pricingParams.getProducts()} дату последнего изменения его цены на
     * департаменте {@link #getDepartment()}.
     */
    @NotNull
    private Map<Product, Date> getLastPriceChangeDates() {
        PriceListTable table = RestoServiceLocator.get(PriceListTable.class);
        Map<PriceListItemKey, PriceListItem> currentPrices =
                table.getPriceListItemsBy(pricingParams.getDate(),
                        Collections.singleton(getDepartment()),
                        Sets.newHashSet(pricingParams.getProducts()),
                        false);

        Map<Product, Date> result = Maps.newHashMap();
        for (PriceListItem item : currentPrices.values()) {
            // Keeps only requested products. If several items share a product, whichever is
            // iterated last wins.
            if (pricingParams.getProducts().contains(item.getProduct())) {
                result.put(item.getProduct(), item.getDateFrom());
            }
        }
        return result;
    }

    /**
     * Вернуть заданные продукты по себестоимости, соответствующей дате последнего изменения их цены.
     *
     * @param stores      Склады.
     * @param changeDates Даты изменения цен продуктов.
     * @return Цены.
     */
    @NotNull
    private Map<Product, EvaluableDecimalValue> getCostsOnDates(Set<Store> stores,
                                                                Map<Product, Date> changeDates) {
        Map<Product, EvaluableDecimalValue> result = Maps.newHashMap();
        for (Map.Entry<Product, Date> entry : changeDates.entrySet()) {
            Product product = entry.getKey();
            // Costs are queried one product at a time, since each product has its own date.
            Map<Product, EvaluableDecimalValue> prevCost =
                    StoreService.getNonEstimatedProductsCost(stores, getDepartment(),
                            Collections.singleton(product), entry.getValue());

            if (prevCost.containsKey(product)) {
                result.put(product, prevCost.get(product));
            }
        }
        return result;
    }

    /**
     * Проверить разницу между текущей и предыдущей закупочной ценой на превышение порога
     *
     * @return true, если условие выполняется.
     */
    private boolean isThresholdExceeded(@NotNull BigDecimal cost, @NotNull BigDecimal previousCost) {
        // A zero previous cost would make the division below fail, so such products are always
        // repriced.
        if (previousCost.signum() == 0 || DecimalUtils.isNullOrZero(pricingParams.getThresholdPercent())) {
            return true;
        }
        // Computes |previous - current| / previous as a percent. Previous 200 and current 230 give
        // 15, which exceeds a threshold of 10.
        final BigDecimal costChangePercent = DecimalUtils.MATH_MONEY_STRATEGY.divide(previousCost.subtract(cost), previousCost)
                .movePointRight(2)
                .abs();
        // A change exactly equal to the threshold counts as exceeded.
        return (DecimalUtils.guardNulls(pricingParams.getThresholdPercent()).compareTo(costChangePercent) <= 0);
    }
}
