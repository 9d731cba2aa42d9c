/*
 * Holds a product's recipe flattened for one effective date as a list of items: a component
 * product with an amount, an optional size and an optional department restriction. build() reads
 * the product's AssemblyChart from AssemblyChartTable at this chart's start date. Components that
 * have their own prepared chart with a partial direct-writeoff restriction are expanded: that
 * chart's items are scaled and merged into this one, keyed by AssemblyChartItemSpecification.
 * Nested charts are read from PreparedAssemblyChartTable at the same date, so a component's chart
 * must be built before the charts that use it if they are to see its current items. The query
 * methods filter the stored items by store, department set or department, and can split them into
 * common and per-size amounts.
 */
package resto.back.store.recompute;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.AssemblyChartTable;
import resto.back.store.AssemblyChartVersionCompatibility;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.SetPredicate;
import resto.back.store.Store;
import resto.back.store.StoreSpecification;
import resto.back.store.StoreSpecificationEntity;
import resto.back.store.recompute.dao.LoadedStoreSpecificationEntityDao;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.TimeTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntityWithItems;
import resto.db.DefaultNull;
import resto.db.OrderedHibernateEntity;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.utils.DecimalVectorSpace;
import resto.utils.collect.AmountMap;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.BigDecimalMathStrategy;

/**
 * PreparedAssemblyChart - класс, содержащий сборочную карту продукта (действительную в данный момент).
 * Продукт, которому принадлежит сборочная карта, является ключевым значением для неё.
 * <p/>
 * PreparedAssemblyChart содержит подготовленный список продуктов, которые принадлежат данной сборочной карте,
 * в отличие от AssemblyChart, где происходят рекурсивные вызовы продуктов и их сборочных карт.
 * <p/>
 * Смысловая нагрузка PreparedAssemblyChartItem:
 * <p/>
 * мы рассматриваем продукт на фиксированном уровне рецептурной структуры: собираем сырьё, которое нужно, чтобы сделать/получить продукт;
 * объект класса PreparedAssemblyChartItem отвечает за количество продукта в этом объекте и за уровень рецептурной структуры.
 * <p/>
 * Друг за другом мы собираем всю рецептурную структуру в объект класса PreparedAssemblyChart
 * <p/>
 * Если при сборке есть возможность пойти вглубь и заменить продукт его сборной картой, при условии её наличия,
 * то мы это делаем и повторяем те же действия в зависимости от текущего продукта
 * (сколько было в item, столько теперь имеет его последняя сборная карта в items).
 * <p/>
 * Если продукт не имеет сборной карты, то в поле item не происходит никаких изменений.
 */
@Entity
@AccessType("field")
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
@TableIndexes(@TableIndex(columnNames = {"product", "dateFrom"}, clustered = true))
public class PreparedAssemblyChart extends AbstractKeyedTimeTableItem<Product> implements CachedEntityWithItems {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Property handle for the product field, which is also the first column of the clustered index
    // together with dateFrom.
    public static final Property<Product> PRODUCT = new Property<Product>("product");

    // Guava function that maps a chart to the end date it inherits from the time-table base class.
    public static final Function<PreparedAssemblyChart, Date> FUNCTION_DATE_TO =
            input -> input.getDateTo();

    /**
     * Нам не нужно, чтобы в течение суммирования вычисление округлялось в требуемых единицах измерения.
     */
    private static final BigDecimalMathStrategy INTERMEDIATE_MATH_STRATEGY =
            new BigDecimalMathStrategy(32, RoundingMode.HALF_UP);

    // The owning product; it also serves as the time-table key returned by getKey.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private Product product;

    // build copies this from the source AssemblyChart, or sets the product-type default when there
    // is none. It may be null, and the AssemblyChart helpers combine it with
    // directWriteoffStoreSpecification.
    @DefaultNull
    private ProductWriteoffStrategy writeoffStrategy;

    /**
     * Спецификация складов с прямым списанием.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "PreparedAssemblyChart"),
            @Parameter(name = "fieldName", value = "directWriteoffStoreSpecification")
    })
    private StoreSpecification directWriteoffStoreSpecification;

    // Controls how size-specific items are assembled. build checks a nested chart's value for
    // COMMON, and getProductsMap passes it into ProductsMap.Mode. It is null only in an instance
    // made by the no-argument constructor before Hibernate fills it.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ProductSizeAssemblyStrategy productSizeAssemblyStrategy;

    // Eagerly loaded and ordered by sort weight. Because of the ALL and DELETE_ORPHAN cascades,
    // items that build leaves out of the new list are deleted on save, while reused items keep
    // their rows.
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "assemblyChart", fetch = FetchType.EAGER)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = OrderedHibernateEntity.SortWeightComparator.class)
    private List<PreparedAssemblyChartItem> items = Lists.newArrayList();

    // Used by Hibernate, which sets the fields when loading. Until then the size-strategy getter
    // throws.
    @SuppressWarnings("unused")
    protected PreparedAssemblyChart() {
        this.productSizeAssemblyStrategy = null;//null indicates that field is not yet initialized
    }

    // Creates a chart that starts at applyingDate with no items; it stays empty until build is
    // called. A null strategy is rejected here because the getter refuses to return null.
    public PreparedAssemblyChart(Product product, Date applyingDate, @org.jetbrains.annotations.NotNull ProductSizeAssemblyStrategy productSizeAssemblyStrategy) {
        super(applyingDate);
        if (productSizeAssemblyStrategy == null) {
            throw new IllegalArgumentException(
                    String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "productSizeAssemblyStrategy",
                            "resto/back/store/recompute/PreparedAssemblyChart", "<init>"));
        }
        this.product = product;
        this.productSizeAssemblyStrategy = productSizeAssemblyStrategy;
    }

    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(items);
    }

    /**
     * Формирует стратегию списаний из двух используемых полей
     */
    @org.jetbrains.annotations.NotNull
    public ProductWriteoffStrategy getWriteoffStrategyFor(@Nullable Store store) {
        // Resolves the strategy for the given store (null allowed) from the stored strategy and
        // the direct-writeoff specification, using the shared AssemblyChart rule. A null result is
        // reported as IllegalStateException.
        ProductWriteoffStrategy strategy = AssemblyChart.computeWriteoffStrategyFor(store, writeoffStrategy, directWriteoffStoreSpecification);
        if (strategy == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/back/store/recompute/PreparedAssemblyChart", "getWriteoffStrategyFor"));
        }
        return strategy;
    }

    @org.jetbrains.annotations.NotNull
    public StoreSpecification getEffectiveDirectWriteoffStoreSpecification() {
        // Combines the same two fields into the specification of where direct writeoff applies.
        // build checks its predicate on each component's chart to decide whether to expand it.
        StoreSpecification specification = AssemblyChart.computeDirectWriteoffStoreSpecification(writeoffStrategy,
                directWriteoffStoreSpecification);
        if (specification == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/back/store/recompute/PreparedAssemblyChart", "getEffectiveDirectWriteoffStoreSpecification"));
        }
        return specification;
    }

    /**
     * Сборка карт, старые items сохраняются, новые, которых не было раньше - добавляются
     */
    public void build() {
        // Indexes the current items by specification before the list is replaced, so an entry with
        // an unchanged key can be reused instead of recreated.
        final Multimap<AssemblyChartItemSpecification, PreparedAssemblyChartItem> oldItems =
                Multimaps.index(this.items, item -> item.getSpecification());
        // Accumulates amounts per specification. Adding the same key twice sums the amounts, so a
        // component reached through two paths ends up as one item.
        final AmountMap<AssemblyChartItemSpecification, BigDecimal> products = AmountMap.newInstance();
        this.items = new ArrayList<>();
        // The source recipe is looked up at this chart's own start date.
        final AssemblyChart assemblyChart =
                AssemblyChartTable.getInstance().getByDate(product, getDateFrom());
        if (assemblyChart != null) {
            setWriteoffStrategy(assemblyChart.getWriteoffStrategy());
            this.directWriteoffStoreSpecification = assemblyChart.getDirectWriteoffStoreSpecification();
            for (AssemblyChartItem item : assemblyChart.getItems()) {
                final Product itemProduct = item.getProduct();
                final ProductSize outerProductSizeSpecification = item.getProductSizeSpecification();
                // A component equal to the chart's own product is logged and dropped, so the chart
                // never contains itself.
                if (Objects.equals(itemProduct.getId(), product.getId())) {
                    LOG.warn.format("Self-referencing assembly chart: %s", itemProduct);
                    continue;
                }
                // Computed with 32-digit HALF_UP math so that nested multiplications are not
                // rounded early. Rounding to 9 places happens only when a new item is constructed.
                final BigDecimal baseAmount = item.getBaseAmount(INTERMEDIATE_MATH_STRATEGY);

                // Zero-amount components contribute nothing and are dropped before any lookup.
                if (baseAmount.signum() == 0) {
                    continue;
                }

                // The component's prepared chart at the same date; it reflects whatever that
                // chart's last build stored.
                final PreparedAssemblyChart preparedAssemblyChart =
                        PreparedAssemblyChartTable.getInstance().getByDate(itemProduct, getDateFrom());
                final SetPredicate<DepartmentEntity> itemPredicate = item.getDepartmentPredicate();

                // If there is no nested chart, or direct writeoff applies to every department, the
                // component is kept as one entry under its own size and predicate and is not
                // expanded.
                if (preparedAssemblyChart == null ||
                        preparedAssemblyChart.getEffectiveDirectWriteoffStoreSpecification().getPredicate().isAlwaysTrue()) {
                    products.add(
                            AssemblyChartItemSpecification.of(itemProduct, outerProductSizeSpecification, itemPredicate),
                            baseAmount
                    );
                    continue;
                }
                // This only logs when the nested chart contains this product; expansion still
                // proceeds.
                for (PreparedAssemblyChartItem innerItem : preparedAssemblyChart.getItems()) {
                    if (Objects.equals(innerItem.getProduct().getId(), product.getId())) {
                        LOG.warn.format("Cyclic assembly chart: %s->%s", itemProduct, innerItem);
                    }
                }
                // Scales the nested per-unit amounts by the component amount. For example, base 2
                // with nested flour 0.5 and water 0.3 gives flour 1.0 and water 0.6.
                final AmountMap<AssemblyChartItemSpecification, BigDecimal> productsSet = preparedAssemblyChart.getItemAmountsMap();
                productsSet.multiply(baseAmount);
                final SetPredicate<DepartmentEntity> directWriteoffPredicate =
                        preparedAssemblyChart.getEffectiveDirectWriteoffStoreSpecification().getPredicate();
                // Departments covered by this item but not under direct writeoff get the expanded
                // ingredients. The remaining ones (item predicate and direct) get the component
                // itself below.
                final SetPredicate<DepartmentEntity> notDirectWriteoffPredicate = itemPredicate.and(directWriteoffPredicate.not());
                // Groups the nested specifications by size so that only those matching the outer
                // item's size are copied.
                final HashMap<ProductSize, List<AssemblyChartItemSpecification>> itemsBySize = Maps.newHashMap();

                for (AssemblyChartItemSpecification itemSpecification : productsSet.getKeys()) {
                    itemsBySize.computeIfAbsent(itemSpecification.getProductSizeSpecification(),
                            i -> new ArrayList<>()).add(itemSpecification);
                }
                // Nested entries whose size equals the outer size; a missing group becomes an
                // empty list.
                List<AssemblyChartItemSpecification> itemsToAdd = (itemsBySize.get(outerProductSizeSpecification) == null) ? Lists.<AssemblyChartItemSpecification>newArrayList() : itemsBySize.get(outerProductSizeSpecification);
                // Fallback for when nothing matches a non-null outer size: if the source chart is
                // V_7_0 and the nested chart's strategy is COMMON, the nested size-less entries
                // are used instead.
                if (itemsToAdd.isEmpty()
                        && outerProductSizeSpecification != null
                        && assemblyChart.getVersionCompatibility() == AssemblyChartVersionCompatibility.V_7_0
                        && preparedAssemblyChart.getProductSizeAssemblyStrategy() == ProductSizeAssemblyStrategy.COMMON)
                {
                    itemsToAdd = (itemsBySize.get(null) == null) ? Lists.<AssemblyChartItemSpecification>newArrayList() : itemsBySize.get(null);
                }
                // Each copied ingredient takes the outer size and keeps its multiplied amount. Its
                // own predicate is narrowed by notDirectWriteoffPredicate.
                for (AssemblyChartItemSpecification itemSpecification : itemsToAdd) {
                    products.add(AssemblyChartItemSpecification.of(itemSpecification.getProduct(), outerProductSizeSpecification,
                                    itemSpecification.getStoreSpecification().and(notDirectWriteoffPredicate)),
                            productsSet.getAmount(itemSpecification)
                    );
                }
                // The component itself is still added for departments where its writeoff is
                // direct. Continuing the example: the component at 2 goes to
                // itemPredicate-and-direct, and flour 1.0 and water 0.6 go to the others.
                products.add(
                        AssemblyChartItemSpecification.of(itemProduct, outerProductSizeSpecification, itemPredicate.and(directWriteoffPredicate)),
                        baseAmount
                );
            }
        } else {
            // With no source recipe, items stay empty and only the product-type default strategy
            // is set. directWriteoffStoreSpecification keeps its previous value.
            setWriteoffStrategy(ProductWriteoffStrategy.getDefaultFor(product.getType()));
        }

        for (AssemblyChartItemSpecification itemSpecification : products.getKeys()) {
            final SetPredicate<DepartmentEntity> setPredicate = itemSpecification.getStoreSpecification();
            // Keys whose predicate no department can satisfy are skipped. An example is
            // item-and-not-direct when the direct predicate covers every department the item does.
            if (setPredicate.isAlwaysFalse()) {
                continue;
            }
            final Collection<PreparedAssemblyChartItem> oldItemsForKey =
                    oldItems.get(itemSpecification);
            PreparedAssemblyChartItem item;
            // An old item is reused only when exactly one matched the key; zero or several matches
            // lead to a fresh item. setAmount stores the summed amount without the 9-place
            // rounding that the constructor applies.
            if (oldItemsForKey.size() == 1) {
                item = oldItemsForKey.iterator().next();
                item.setAmount(products.getAmount(itemSpecification));
            } else {
                //единственного старого элемента по ключу нет - создаём новый
                final StoreSpecificationEntity storeSpecificationEntity =
                        getOrCreateStoreSpecificationEntity(itemSpecification.getStoreSpecification());
                item = new PreparedAssemblyChartItem(itemSpecification.getProduct(), storeSpecificationEntity,
                        itemSpecification.getProductSizeSpecification(), products.getAmount(itemSpecification), this);
            }
            this.items.add(item);
        }
    }

    // Maps a predicate to a persisted StoreSpecificationEntity. An always-true predicate maps to
    // null, which PreparedAssemblyChartItem reads back as any department. Otherwise the DAO
    // returns the existing entity for that predicate, or a new one is created and saved at once,
    // so items share one entity per predicate.
    @Nullable
    private StoreSpecificationEntity getOrCreateStoreSpecificationEntity(SetPredicate<DepartmentEntity> storePredicate) {
        if (storePredicate.isAlwaysTrue()) {
            return null;
        } else {
            final LoadedStoreSpecificationEntityDao storeSpecificationEntityDao =
                    RestoServiceLocator.get(LoadedStoreSpecificationEntityDao.class);
            StoreSpecificationEntity storeSpecificationEntity = storeSpecificationEntityDao.getEntityByStoreSetPredicate(
                    storePredicate
            );
            if (storeSpecificationEntity == null) {
                storeSpecificationEntity = new StoreSpecificationEntity(storePredicate);
                storeSpecificationEntity.save();
            }
            return storeSpecificationEntity;
        }
    }

    @Override
    public Product getKey() {
        return product;
    }

    public Product getProduct() {
        return product;
    }

    // Builds a fresh map from the stored items, summing items with equal specifications. build
    // multiplies the returned copy, so the nested chart's stored items stay unchanged.
    public AmountMap<AssemblyChartItemSpecification, BigDecimal> getItemAmountsMap() {
        final AmountMap<AssemblyChartItemSpecification, BigDecimal> r = AmountMap.newInstance();
        for (PreparedAssemblyChartItem item : items) {
            r.add(item.getSpecification(), item.getAmount());
        }
        return r;
    }

    /**
     * Получение продуктов сборной карты для заданного склада.
     * <p/>
     * Возвращает ProductsMap, содержащий отдельно общие количества продуктов и количества продуктов по размерам.
     */
    @org.jetbrains.annotations.NotNull
    public ProductsMap getProductsMap(@Nullable Store store) {
        // The mode comes from the writeoff strategy for this store and the size-assembly strategy.
        final ProductsMap.Mode mode = ProductsMap.Mode.byStrategies(getWriteoffStrategyFor(store), getProductSizeAssemblyStrategy());
        final ProductsMap productsMap = new ProductsMap(DecimalVectorSpace.DECIMALS, mode);
        for (PreparedAssemblyChartItem item : items) {
            // Only items whose department predicate accepts the store's department count. Items
            // without a predicate entity always count.
            if (item.isSatisfiedBy(store)) {
                // Size-less items go to the common map; sized ones go to a per-size map created on
                // first use.
                if (item.getProductSizeSpecification() == null) {
                    productsMap.getCommon().add(item.getProduct(), item.getAmount());
                } else {
                    productsMap.getSpecific().computeIfAbsent(item.getProductSizeSpecification(), ps -> productsMap.newAmountMap()).add(item.getProduct(), item.getAmount());
                }
            }
        }
        if (productsMap == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/back/store/recompute/PreparedAssemblyChart", "getProductsMap"));
        }
        return productsMap;
    }

    /**
     * Возвращает количества продуктов сборной карты, подходящих для заданного склада.
     */
    @Deprecated
    @org.jetbrains.annotations.NotNull
    public AmountMap<Product, BigDecimal> getProductsMapFor(@Nullable Store store) {
        // Sums amounts per product over the items that match the store, ignoring size, so a
        // product's sized and common entries merge.
        final AmountMap<Product, BigDecimal> r = AmountMap.newInstance();
        for (PreparedAssemblyChartItem item : items) {
            if (item.isSatisfiedBy(store)) {
                r.add(item.getProduct(), item.getAmount());
            }
        }
        if (r == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/back/store/recompute/PreparedAssemblyChart", "getProductsMapFor"));
        }
        return r;
    }

    @Deprecated
    @org.jetbrains.annotations.NotNull
    public AmountMap<Product, BigDecimal> getProductsMapFor(@Nullable Set<DepartmentEntity> departments) {
        final AmountMap<Product, BigDecimal> r = AmountMap.newInstance();
        for (PreparedAssemblyChartItem item : items) {
            // A null set means no filter. Otherwise an item counts if any department satisfies its
            // predicate, so an empty set yields an empty map.
            if (departments == null || departments.stream().anyMatch(d -> item.getDepartmentPredicate().isSatisfiedBy(d))) {
                r.add(item.getProduct(), item.getAmount());
            }
        }
        if (r == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/back/store/recompute/PreparedAssemblyChart", "getProductsMapFor"));
        }
        return r;
    }

    public void setWriteoffStrategy(@Nullable ProductWriteoffStrategy writeoffStrategy) {
        this.writeoffStrategy = writeoffStrategy;
    }

    @org.jetbrains.annotations.NotNull
    public ProductSizeAssemblyStrategy getProductSizeAssemblyStrategy() {
        // Throws when read on an instance whose strategy was never set, such as one built by the
        // no-argument constructor and not yet loaded.
        ProductSizeAssemblyStrategy productSizeAssemblyStrategy = this.productSizeAssemblyStrategy;
        if (productSizeAssemblyStrategy == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/back/store/recompute/PreparedAssemblyChart", "getProductSizeAssemblyStrategy"));
        }
        return productSizeAssemblyStrategy;
    }

    public void setProductSizeAssemblyStrategy(@org.jetbrains.annotations.NotNull ProductSizeAssemblyStrategy productSizeAssemblyStrategy) {
        if (productSizeAssemblyStrategy == null) {
            throw new IllegalArgumentException(
                    String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "productSizeAssemblyStrategy",
                            "resto/back/store/recompute/PreparedAssemblyChart", "setProductSizeAssemblyStrategy"));
        }
        this.productSizeAssemblyStrategy = productSizeAssemblyStrategy;
    }

    // Returns the live list, not a copy. build swaps in a new list, so a reference held across a
    // build no longer reflects the chart.
    public List<PreparedAssemblyChartItem> getItems() {
        return items;
    }

    /**
     * Возвращает список компонент и их количеств, входящих в список для конкретного подразделения.
     */
    @org.jetbrains.annotations.NotNull
    public Collection<PreparedAssemblyChartItem> getItemsForDepartment(@Nullable DepartmentEntity department) {
        // A null department returns the live list itself; any other department gets a new filtered
        // list.
        Collection<PreparedAssemblyChartItem> chartItems = (department == null) ?
                getItems() :
                getItems().stream().filter(item -> item.getDepartmentPredicate().isSatisfiedBy(department)).collect(Collectors.toList());
        if (chartItems == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "resto/back/store/recompute/PreparedAssemblyChart", "getItemsForDepartment"));
        }
        return chartItems;
    }
}
