/*
 * Builds read-only reports from the assembly charts valid on a date: warnings for the product
 * tree, a reverse map from each ingredient to the products that use it, write-off strategies,
 * allergen groups, disassembled ingredient amounts and output weight per unit. Several public
 * entry points truncate the operation date to the start of the day. They then ask the
 * LoadedAssemblyChartDao cache for a value keyed by that local date, and pass a private overload
 * that builds the value. The other entry points compute directly from the AssemblyChartTable and
 * PreparedAssemblyChartTable singletons. The class keeps no state of its own beyond a logger.
 */
package resto.back.store;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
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
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.RestoException;
import resto.back.store.dao.AssemblyChartDao;
import resto.back.store.dao.LoadedAssemblyChartDao;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.back.store.recompute.ProductsMap;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.Transactional;
import resto.db.hibernate.HibernateSession;
import resto.front.AllergenGroupsFrontDto;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.ProductHelper;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

import static java.util.stream.Collectors.toSet;
import static resto.back.store.ProductTreeWarning.ASSEMBLY_CHART_CONTAINS_DELETED_ITEMS;
import static resto.back.store.ProductTreeWarning.EMPTY_ASSEMBLY_CHART;
import static resto.back.store.ProductTreeWarning.GROUP_HAS_WARNINGS;
import static resto.back.store.ProductTreeWarning.MISSED_ASSEMBLY_CHART;
import static resto.back.store.ProductTreeWarning.WRONG_WRITEOFF_STRATEGY;
import static resto.back.store.ProductType.DISH;
import static resto.back.store.ProductType.GOODS;
import static resto.back.store.ProductType.MODIFIER;
import static resto.back.store.ProductType.OUTER;
import static resto.back.store.ProductType.PREPARED;
import static resto.back.store.ProductType.RATE;
import static resto.back.store.ProductType.SERVICE;
import static resto.back.store.ProductWriteoffStrategy.ASSEMBLE;
import static resto.caller.TerminalSessionImpl.getOpDate;
import static resto.utils.DecimalUtils.MATH_AMOUNT_STRATEGY;

@RemoteService(name = "productsInfo")
public class ProductsAssemblyInfoService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Transactional
    @NotNull
    public static Map<ProductTreeEntity, ProductTreeWarning> getProductTreeWarnings() {
        // Truncating to the start of the day gives every call within one operation day the same
        // cache key and the same chart set. The private overload is handed over as the supplier
        // that the DAO can use to build the map.
        Date today = DateUtils.toStartOfTheDay(getOpDate());
        return RestoServiceLocator.get(LoadedAssemblyChartDao.class).getCachedProductTreeWarnings(DateUtils.toLocalDate(today), () -> getProductTreeWarnings(today));
    }

    @Transactional
    @NotNull
    private static Map<ProductTreeEntity, ProductTreeWarning> getProductTreeWarnings(@NotNull Date today) {
        // Keys are both products and product groups. A product maps to its own warning; each
        // ancestor group of a warned product maps to GROUP_HAS_WARNINGS.
        Map<ProductTreeEntity, ProductTreeWarning> result = Maps.newHashMap();

        Map<Product, AssemblyChart> charts = AssemblyChartTable.getInstance().getAllByDate(today);
        List<Product> products = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Product.class);
        for (Product product : products) {
            if (product.isDeleted()) { continue; }

            // The chart is null when the product has no chart valid on this day. checkWarning
            // treats that as its own case instead of failing.
            AssemblyChart chart = charts.get(product);

            ProductTreeWarning warning = checkWarning(product, chart);
            if (warning != null) {
                result.put(product, warning);
                // Walks up to the root so every enclosing group is marked. Example: product P in
                // group B, which sits in group A, yields {P: its warning, B: GROUP_HAS_WARNINGS,
                // A: GROUP_HAS_WARNINGS}. Repeated puts for a shared group are harmless because
                // the value is always the same.
                ProductGroup group = product.getParent();
                while (group != null) {
                    result.put(group, GROUP_HAS_WARNINGS);
                    group = group.getParent();
                }
            }
        }

        return result;
    }

    @Nullable
    private static ProductTreeWarning checkWarning(@NotNull Product product, @Nullable AssemblyChart chart) {
        if (chart != null) {
            List<AssemblyChartItem> items = chart.getItems();
            ProductWriteoffStrategy writeoffStrategy = chart.getWriteoffStrategy();

            // Because && binds tighter than ||, these are two separate rules. An accountable
            // product must use DIRECT, and a SERVICE product must use ASSEMBLE. Breaking either
            // rule wins over every other check.
            if (product.isAccountable() && writeoffStrategy != ProductWriteoffStrategy.DIRECT ||
                    product.getType() == ProductType.SERVICE && writeoffStrategy != ASSEMBLE) {
                return WRONG_WRITEOFF_STRATEGY;
            }

            // An empty chart is flagged when the product type may have charts at all. It is also
            // flagged when the chart says ASSEMBLE for a type other than SERVICE or RATE, because
            // such an assembly would write off nothing.
            if (items.isEmpty() &&
                    (product.mayHaveAssemblyCharts() ||
                            !(product.getType() == ProductType.SERVICE || product.getType() == ProductType.RATE) &&
                                    writeoffStrategy == ASSEMBLE)) {
                return EMPTY_ASSEMBLY_CHART;
            }
            // The first deleted ingredient ends the scan, so a chart with several deleted items
            // still yields one warning.
            for (AssemblyChartItem item : items) {
                if (item.getProduct().isDeleted()) {
                    return ASSEMBLY_CHART_CONTAINS_DELETED_ITEMS;
                }
            }
        } else {
            // A missing chart only matters for non-accountable products whose type defaults to
            // DIRECT. Products defaulting to another strategy may legitimately have no chart.
            if (!product.isAccountable() && ProductWriteoffStrategy.getDefaultFor(product.getType()) == ProductWriteoffStrategy.DIRECT) {
                return MISSED_ASSEMBLY_CHART;
            }
        }
        return null;
    }

    @Transactional
    @NotNull
    public static Map<Guid, String> getProductUsagesSummary() {
        Date today = DateUtils.toStartOfTheDay(getOpDate());
        // The cached reverse usage map is read inside a transaction, because building it on a
        // cache miss loads charts and products.
        Map<Product, List<Product>> productUsageSummary = RestoServiceLocator.get(EntityManager.class).callTransacted(() ->
                RestoServiceLocator.get(LoadedAssemblyChartDao.class).getCachedProductUsages(DateUtils.toLocalDate(today), () -> getProductUsagesSummary(today)));
        Map<Guid, String> result = Maps.newHashMap();
        // Turns each ingredient into its id and a comma-joined list of the names of products using
        // it. Example: used by "Soup" and "Borscht" gives "Borscht, Soup". Equal names from
        // different products are each kept.
        productUsageSummary.forEach((key, value) -> result.put(key.getId(),
                value.stream()
                        .map(p -> p.getName())
                        .sorted() //чтобы результат был стабильным
                        .collect(Collectors.joining(", "))));

        return result;
    }

    @Transactional
    @NotNull
    public static Map<Product, List<Product>> getProductUsagesSummary(@NotNull Date date) {
        // A reverse index: each ingredient maps to the products whose chart on the date lists it.
        // A product is added once per matching item, so an ingredient listed twice in one chart
        // adds that product twice.
        Map<Product, List<Product>> result = Maps.newHashMap();
        Map<Product, AssemblyChart> chartMap = AssemblyChartTable.getInstance().getAllByDate(date);
        for (Map.Entry<Product, AssemblyChart> entry : chartMap.entrySet()) {
            Product product = entry.getKey();
            AssemblyChart assemblyChart = entry.getValue();

            for (AssemblyChartItem item : assemblyChart.getItems()) {
                // A deleted product still counts as a user of a deleted ingredient, so usages
                // among deleted items remain visible.
                if (product.isDeleted() && !item.getProduct().isDeleted()) {
                    //удалённый сборочный товар не учитываем как использование неудалённого ингредиента
                    continue;
                }
                result.computeIfAbsent(item.getProduct(), k -> new ArrayList<>()).add(product);
            }
        }

        return result;
    }

    @Op
    @UsesDB
    public static Map<Product, String> getProductOutputComments(
            @Arg("date") @NotNull final Date date,
            @Arg("products") @Nullable final Collection<Product> products) {

        // Dates inside the current period are read in a transaction. Other dates go straight to
        // the DAO.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // для даты в текущем периоде выполняем в транзакции
        if (em.isInPeriod(date)) return em.callTransacted(
                () -> RestoServiceLocator.get(AssemblyChartDao.class).getProductOutputComments(date, products));

        return RestoServiceLocator.get(AssemblyChartDao.class).getProductOutputComments(date, products);
    }

    @NotTransacted
    @NotNull
    public static Map<Product, ProductWriteoffStrategy> getCurrentWriteOffStrategyForProducts(
            @Arg("department") @Nullable DepartmentEntity department) {

        Date today = DateUtils.toStartOfTheDay(getOpDate());
        // The cache is keyed by both department and day, since the strategy resolved from a chart
        // depends on the department; a null department is passed through as is.
        return RestoServiceLocator.get(EntityManager.class).callTransacted(() -> RestoServiceLocator.get(LoadedAssemblyChartDao.class).getCachedWriteOffStrategies(department, DateUtils.toLocalDate(today), () ->
                getCurrentWriteOffStrategyForProducts(department, today)));
    }

    @Transactional
    @NotNull
    private static Map<Product, ProductWriteoffStrategy> getCurrentWriteOffStrategyForProducts(@Nullable DepartmentEntity department,
                                                                                              @NotNull Date today) {
        // Holds one entry per chart valid on the day. Products without a chart are absent, so
        // callers must handle a missing key.
        Map<Product, ProductWriteoffStrategy> result = new HashMap<>();
        Map<Product, AssemblyChart> charts = AssemblyChartTable.getInstance().getAllByDate(today);
        for (AssemblyChart chart : charts.values()) {
            ProductWriteoffStrategy strategy = chart.getWriteoffStrategyFor(department);
            result.put(chart.getProduct(), strategy);
        }
        return result;
    }

    @Op
    @UsesDB
    public static Set<String> getProductsWithDeprecatedProductScale(
            @Arg("date") @NotNull final Date date,
            @Arg("products") @NotNull final List<Product> products
    ) {
        // These types carry no product size of their own. A GOODS, SERVICE or RATE product with a
        // modifier schema or product scale is reported by name.
        final Set<ProductType> productTypesWithoutProductSize = ImmutableSet.of(GOODS, SERVICE, RATE);
        // Starts from the requested products and adds every product reached recursively through
        // their assembly chart trees. Nested ingredients are checked too, and the set removes
        // repeats.
        final Set<Product> result = Sets.newHashSet(products);
        final Map<Product, AssemblyChartsTree> assemblyCharts = ProductsAssemblyChartService.getAssemblyChartsTree(date, products, null);
        for (final Map.Entry<Product, AssemblyChartsTree> pair : assemblyCharts.entrySet()) {
            result.addAll(pair.getValue().getAllProductsRecursive());
        }

        return result.stream()
                .filter(product -> productTypesWithoutProductSize.contains(product.getType()))
                .filter(product -> product.getModifierSchema() != null || product.getProductScale() != null)
                .map(LocalizableNamePersistedEntity::getName)
                .sorted()
                .collect(toSet());
    }

    @Op
    public static Collection<String> getModifiersContainingProduct(
                @Arg("modifiers") @NotNull List<Product> modifiers,
                @Arg("product") @NotNull Product product,
                @Arg("department") @Nullable DepartmentEntity department) {

        // A set, so a modifier whose current and future trees both match is reported once.
        Set<String> result = new HashSet<>();

        // Uses the wall-clock time, not the operation date, and gathers the current and future
        // chart trees of each modifier.
        Map<Product, Collection<AssemblyChartsTree>> map = ProductsAssemblyChartService.getCurrentAndFutureAssemblyChartTrees(DateTime.now().toDate(), modifiers, department);
        for (Map.Entry<Product, Collection<AssemblyChartsTree>> item : map.entrySet()) {
            for (AssemblyChartsTree assemblyChartsTree : item.getValue()) {
                Collection<Product> allAssemblyProducts = assemblyChartsTree.getAllProductsRecursive();

                // A modifier matches when it is the product itself, compared by id, or when any of
                // its trees contains the product at any depth.
                if (
                        (item.getKey().getId().equals(product.getId()) || allAssemblyProducts.contains(product))
                ) {
                    result.add(item.getKey().getName());
                }
            }
        }
        return result;
    }

    @Op
    public static List<String> getProductsFromModifierAssemblyChartContainingThatSameModifier(
               @Arg("modifier") @NotNull Product modifier,
               @Arg("modifierProducts") @NotNull List<Product> rootProductsFromModifierAssembly,
               @Arg("department") @Nullable DepartmentEntity department) {

        // The list keeps first-seen order, and contains checks keep it free of repeats, so the
        // name result below follows that order.
        List<Product> allModifierProducts = new ArrayList<>();
        allModifierProducts.addAll(rootProductsFromModifierAssembly);
        Date today = DateUtils.toStartOfTheDay(getOpDate());

        // Trees are built for the start of the operation day and the given department, and
        // expanded to all nested products.
        Map<Product, AssemblyChartsTree> map = ProductsAssemblyChartService.getAssemblyChartsTree(today, rootProductsFromModifierAssembly, department);
        for (Map.Entry<Product, AssemblyChartsTree> item : map.entrySet()) {
            if (!allModifierProducts.contains(item.getKey())) {
                allModifierProducts.add(item.getKey());
            }
            Collection<Product> allAssemblyProducts = item.getValue().getAllProductsRecursive();
            for (Product assemblyProduct : allAssemblyProducts) {
                // Null entries that may come out of a tree are skipped before the containment
                // check.
                if (assemblyProduct != null && !allModifierProducts.contains(assemblyProduct)) {
                    allModifierProducts.add(assemblyProduct);
                }
            }
        }
        List<String> result = new ArrayList<>();
        for (Product item : allModifierProducts) {
            // Only products whose modifiers include the given modifier are reported. The requested
            // root products are checked along with their nested ingredients.
            if (item.containsModifier(modifier)) {
                result.add(item.getName());
            }
        }
        return result;
    }

    @NotTransacted
    public static AllergenGroupsFrontDto getAllProductsWithAllergenGroups(
            @Arg("department") @Nullable DepartmentEntity department) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        List<Product> products = new ArrayList<>(em.getAll(Product.class));
        // The untruncated operation date is passed on. Caching and period checks in
        // getAllergenGroups work from this date.
        Date date = getOpDate();
        Map<Product, Set<AllergenGroup>> objectsResult = getAllergenGroups(department, products, date);
        Map<Guid, Set<Guid>> result = new HashMap<>();
        for (Map.Entry<Product, Set<AllergenGroup>> entry : objectsResult.entrySet()) {
            // Entities become ids for the front DTO. Products without allergen groups are absent
            // from objectsResult, so they get no entry here either.
            result.put(entry.getKey().getId(), new HashSet<>(EntityUtil.getEntitiesIds(entry.getValue())));
        }
        return new AllergenGroupsFrontDto(result);
    }

    /**
     * Получение аллергенных групп для списка продуктов. Для модификаторов, блюд и заготовок учитываются аллергенные
     * группы продуктов из сборочной формулы. Если формулы нет или она пуста, используются только собственные
     * аллергенные группы товара.
     * @apiNote для дат ранее начала текущего периода результат не кэшируется.
     * @param department подразделение.
     * @param products товары; если null, то все товары.
     * @param date дата, на которую строятся сборочные формулы.
     * @return аллергенные группы по товарам; товары без аллергенных групп в результат не попадают.
     */
    @Op
    @NotTransacted
    public static Map<Product, Set<AllergenGroup>> getAllergenGroups(
            @Arg("department") @Nullable DepartmentEntity department,
            @Arg("products") @Nullable List<Product> products,
            @Arg("date") @NotNull Date date) {

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // для дат ранее начала текущего периода кэш не используется
        if (date.before(em.getPeriodStartDate())) {
             // Dates before the current period start are computed in a read-only session, outside
             // the cache.
             return HibernateSession.execReadonly(() ->
                     getAllergenGroupsImpl(department, products, date));
        }
        else {
            return em.callTransacted(() ->
                    // кэш по подразделению, товарам и дате
                    RestoServiceLocator.get(LoadedAssemblyChartDao.class).getCachedAllergenGroups(department, products, DateUtils.toLocalDate(date),
                            () -> getAllergenGroupsImpl(department, products, date)));
        }
    }

    /**
     * Расчёт аллергенных групп без кэширования.
     * @param department подразделение.
     * @param products товары, для которых рассчитываются аллергенные группы; если null, то все товары.
     * @param date дата, на которую строятся сборочные формулы.
     * @return аллергенные группы по товарам.
     */
    @NotNull
    private static Map<Product, Set<AllergenGroup>> getAllergenGroupsImpl(
            @Nullable DepartmentEntity department,
            @Nullable List<Product> products,
            @NotNull Date date){
        // The tree builder gets the list as given, possibly null, before the null case is replaced
        // by all products below. The null case therefore builds trees for every product with a
        // chart.
        Map<Product, AssemblyChartsTree>  chartTrees = new AssemblyChartsTreeDayRecursiveBuilder(date, department).buildRecursiveByProducts(products);
        if (products == null){
            products = Lists.newArrayList(RestoServiceLocator.get(EntityManager.class).getAll(Product.class));
        }
        Map<Product, Set<AllergenGroup>> resultMap = new HashMap<>();
        for (Product product : products) {
            // Dish, prepared and modifier types take their groups from chart contents. Goods and
            // outer products use their own groups. Rate, service and petrol products get none, and
            // any other type fails.
            switch (product.getType()) {
                case DISH:
                case PREPARED:
                case MODIFIER: {
                    AssemblyChartsTree assemblyChartsTree = chartTrees.get(product);
                    boolean assemblyChartEmpty = false;
                    if (assemblyChartsTree != null) {
                        // Collects the tree's products for the given department, starting at the
                        // root, as returned by getAllProducts.
                        Collection<Product> allProducts = assemblyChartsTree.getAllProducts(assemblyChartsTree.getRoot(), department);
                        if (allProducts.isEmpty()) {
                            assemblyChartEmpty = true;
                        } else {
                            Collection<ProductType> desiredProductTypes = new HashSet<>(Arrays.asList(GOODS, DISH, MODIFIER, PREPARED, OUTER));
                            Set<AllergenGroup> resultAllergenGroups = allProducts.stream()
                                    // учитываем только типы продуктов, которые несут аллергенные группы
                                    .filter(p -> desiredProductTypes.contains(p.getType()))
                                    .map(Product::getAllergenGroups)
                                    .filter(Objects::nonNull)
                                    .flatMap(Collection::stream)
                                    .filter(allergenGroup -> !allergenGroup.isDeleted())
                                    .collect(Collectors.toSet());
                            // An assembled product whose ingredients carry no live groups gets no
                            // entry. Its own groups are not used here, because its chart is
                            // non-empty.
                            if (!resultAllergenGroups.isEmpty()) {
                                resultMap.put(product, resultAllergenGroups);
                            }
                        }
                    }
                    //если (нет формулы сборки или пустая сборочная формула) И при этом AllergenGroups самого по себе не null
                    if ((assemblyChartsTree == null || assemblyChartEmpty) && product.getAllergenGroups() != null) {
                        Set<AllergenGroup> allergenGroups = product.getAllergenGroups()
                                .stream()
                                .filter(allergenGroup -> !allergenGroup.isDeleted())
                                .collect(Collectors.toSet());
                        if (!allergenGroups.isEmpty()) {
                            // The key can already exist only when the same product appears more
                            // than once in the list. The groups are then merged.
                            if (resultMap.containsKey(product)) {
                                resultMap.get(product).addAll(allergenGroups);
                            } else {
                                resultMap.put(product, allergenGroups);
                            }
                        }
                    }
                    break;
                }
                case GOODS:
                case OUTER: {
                    if (product.getAllergenGroups() != null) {
                        Set<AllergenGroup> allergenGroups = product.getAllergenGroups()
                                .stream()
                                .filter(allergenGroup -> !allergenGroup.isDeleted())
                                .collect(Collectors.toSet());
                        if (!allergenGroups.isEmpty()) {
                            resultMap.put(product, allergenGroups);
                        }
                    }
                    break;
                }
                case RATE:
                case SERVICE:
                case PETROL:{
                    // для этих типов аллергенные группы не учитываются
                    break;
                }
                default:{
                    // An unknown product type fails the whole computation rather than being
                    // silently left out of the map.
                    throw RestoException.format("Allergen groups are not implemented for product type %s of %s", product.getType(), product);
                }
            }
        }
        return resultMap;
    }

    /**
     * Получение количеств продуктов после разборки для набора продуктов
     *
     * @param productSizeSet - набор продуктов и количеств
     * @param date           - дата на которую выполняется сбор данных
     * @param store          - склад
     * @return Количества продуктов после разборки
     */
    @Op
    public static Map<Product, BigDecimal> getDisassembledAmounts(
            @Arg("productSizeSet") Map<ProductSizeKey, BigDecimal> productSizeSet,
            @Arg("date") Date date,
            @Arg("store") Store store
    ) {
        // Sums ingredient amounts across all entries, so an ingredient shared by several products
        // appears once with the total.
        Map<Product, BigDecimal> result = new HashMap<>();

        for (Map.Entry<ProductSizeKey, BigDecimal> entry : productSizeSet.entrySet()) {
            PreparedAssemblyChart chart = PreparedAssemblyChartTable.getInstance().getByDate(entry.getKey().getProduct(), date);
            // A product without a prepared chart on the date contributes nothing; it is not
            // treated as its own ingredient.
            if (chart == null) {
                continue;
            }

            AmountMap<Product, BigDecimal> ingredientsMap;
            // A product with a scale but no chosen size uses the chart's per-store map unchanged.
            // Otherwise the map for the given size is scaled by the size factor derived from the
            // product, size and amount.
            if (
                    entry.getKey().getProduct().getProductScale() != null
                            && entry.getKey().getProductSize() == null
            ) {
                ingredientsMap = chart.getProductsMapFor(store);
            } else {
                ProductsMap productsMap = chart.getProductsMap(store);
                BigDecimal productSizeFactor = ProductHelper.getProductSizeFactor(
                        entry.getKey().getProduct(),
                        entry.getKey().getProductSize(),
                        entry.getValue(),
                        String.format("while processing:%n%s", entry.getKey().getProduct())
                );
                ingredientsMap = productsMap.getFor(entry.getKey().getProductSize(), productSizeFactor);
            }

            //умножаем количество ингредиента на количество продукта
            for (Product chartProduct : ingredientsMap.getKeys()) {
                // The per-unit ingredient amount is multiplied by the requested amount and merged.
                // Example: 2 units needing 0.3 flour each give 0.6; another entry of 1 unit
                // needing 0.5 brings flour to 1.1.
                BigDecimal amount = ingredientsMap.getAmount(chartProduct).multiply(entry.getValue());
                result.merge(chartProduct, amount, BigDecimal::add);
            }
        }

        return result;
    }

    /**
     * Вычисление веса выхода на единицу собираемого количества для каждого продукта,
     * у сборочной формулы которого собираемое количество положительно
     * @param date - дата на которую собираются данные
     * @return Выход по продуктам
     */
    @Op
    @UsesDB
    public static Map<Product, BigDecimal> getProductOutcomes(@Arg("date") Date date) {
        final HashMap<Product, BigDecimal> outcomes = new HashMap<>();

        // The table supplies the map of charts valid on the date through a callback, and outcomes
        // are filled inside it.
        AssemblyChartTable.getInstance().processAllByDate(date, chartMap -> {
            for (final Map.Entry<Product, AssemblyChart> entry : chartMap.entrySet()) {
                AssemblyChart chart = entry.getValue();
                // Charts with a zero or negative assembled amount are skipped, which also keeps
                // the division below from dividing by zero.
                if (chart.getAssembledAmount().signum() > 0) {
                    // суммарный вес выхода по позициям
                    BigDecimal out = BigDecimal.ZERO;
                    for (AssemblyChartItem item : chart.getItems()) {
                        // Output weight is each item's output amount times its product's unit
                        // weight. Example: 0.2 × 1 plus 0.1 × 0.5 gives 0.25; with an assembled
                        // amount of 2 the result is 0.125 per unit, rounded by
                        // MATH_AMOUNT_STRATEGY.
                        out = out.add(item.getAmountOut().multiply(item.getProduct().getUnitWeight()));
                    }
                    // вес на единицу собранного количества
                    outcomes.put(entry.getKey(), MATH_AMOUNT_STRATEGY.divide(out, chart.getAssembledAmount()));
                }
            }
        });

        return outcomes;
    }
}
