/*
 * Serves static remote operations on store stock: balances, turnover, cost prices, and the
 * lifecycle of store records. Balance and turnover methods read amounts and sums per store-product
 * pair from TransactionsDao. Cost prices are built in layers. The first layer is a sliding
 * average, the sum divided by the amount, filled from PriceTable for products with no balance and
 * optionally from estimated purchase prices. Ingredient-wise costs then multiply prepared assembly
 * chart quantities by those costs, and an operating cost picks one of the two by each chart's
 * writeoff strategy. StoreServiceCache keeps several results between calls. Save, delete and
 * update paths check codes, GLNs and emptiness, and in the chain edition keep each store's system
 * supplier in step.
 */
package resto.back.store;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.javatuples.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoAssert;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.LoadedTransactions;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentTransactionsInfo;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.employees.PenaltyOrBonusEvent;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.reports.StoreProductPair;
import resto.back.store.balance.StoresProductsBalance;
import resto.back.store.dao.LoadedAccountsStoresDao;
import resto.back.store.recompute.AccountingMethod;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartItem;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.back.store.recompute.PriceTable;
import resto.back.store.recompute.PriceTableAllIncome;
import resto.back.store.recompute.PriceTableAllIncomeItem;
import resto.back.store.recompute.PriceTableItem;
import resto.back.store.recompute.ProductValue;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.back.store.recompute.dao.IncomesDao;
import resto.back.timetable.TimeTableItem;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.dao.PriceListTable;
import resto.chain.production.GoodRecord;
import resto.config.CookingPlaceType;
import resto.config.CookingPlaceTypeSettings;
import resto.config.Group;
import resto.config.RestaurantSection;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ResultProcessor;
import resto.db.Transactional;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.edi.GlnHelper;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.front.SupplierType;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.EvaluableDecimalValue;
import resto.utils.Exceptions;
import resto.utils.Functions;
import resto.utils.Named;
import resto.utils.caching.StoreServiceCache;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.Decimal;

/**
 * Registered as the "store" remote service; all members are static, so callers use the class
 * directly and no instance state exists.
 */
@RemoteService(name = "store")
public class StoreService {

    /**
     * Used to log the start of an accounting-method recompute for a department.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Caps how many lines the store-deletion error collects. The balance loop increments after
     * adding, so it can add 51 lines before breaking, and the transaction loop then adds nothing.
     */
    private static final int MAX_ITEMS_SHOW = 50;

    /**
     * Возвращает товарооборот склада начиная с указанной даты.
     *
     * Если задан документ, и он включен в товарооборот (статус PROCESSED, дата проведения меньше MAX_DATE
     * и не раньше заданной даты), то количества товаров по его движениям на этом складе
     * вычитаются из результирующего товарооборота.
     *
     * @param dateFrom дата, начиная с которой считается товарооборот
     * @param store   склад
     * @param products       товары, или null для всех товаров
     * @param excludedDocumentId документ, движение по которому не учитывается при подсчетах, или null,
     *                           если подсчет производится без исключения движений по документу
     * @return количество по товарам
     */
    @Op
    public static Map<Product, BigDecimal> getStoreTurnoverForProductsExceptDocument(
            @Arg("dateFrom") @NotNull Date dateFrom,
            @Arg("store") @NotNull Store store,
            @Arg("products") @Nullable Collection<Product> products,
            @Arg("excludedDocumentId") @Nullable Guid excludedDocumentId
            ) {
        // The period check on dateFrom runs before any transactions are read.
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        entityManager.assertDateInPeriod(dateFrom);

        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        AmountMap<Product, BigDecimal> turnoverMap;

        // A null product collection selects the overload that returns turnover for every product
        // on the store.
        if (products == null) {
            turnoverMap = transactionsDao.getTotalAmountTurnover(dateFrom, store);
        } else {
            turnoverMap = transactionsDao.getTotalAmountTurnover(dateFrom, store, products);
        }

        // Subtractions for the excluded document are applied to this fresh map filled from the DAO
        // result, not to the map the DAO returned.
        AmountMap<Product, BigDecimal> result = AmountMap.newInstance();
        result.addAll(turnoverMap);


        // Movements are subtracted only when the document really contributed to the turnover;
        // otherwise they were never counted and subtracting would push amounts too low. Example:
        // turnover of 10 for a product, and the processed document moved 3 on this store, gives 7.
        if (excludedDocumentId != null && isDocumentIncludedInTurnover(dateFrom, excludedDocumentId)) {
            DocumentTransactionsInfo info = transactionsDao.getDocumentTransactionsInfo(
                    excludedDocumentId, Collections.emptySet());
            for (Map.Entry<StoreProductPair, ProductValue> entry : info.getProductValuesByStoreProduct().entrySet()) {
                // The document may move goods on several stores; only the pairs belonging to the
                // requested store are subtracted.
                if (store.equals(entry.getKey().getStore())) {
                    // A null amount on the document's product value is null-guarded before
                    // subtraction rather than passed through.
                    result.subtract(entry.getKey().getProduct(), DecimalUtils.guardNulls(entry.getValue().getAmount()));
                }
            }
        }

        return result.getAmounts();
    }

    /**
     * Returns false for an unknown id. Otherwise it requires all three: PROCESSED status, an
     * incoming date before DateUtils.MAX_DATE, and dateFrom on or before that date.
     */
    private static boolean isDocumentIncludedInTurnover(@NotNull Date dateFrom, @NotNull Guid documentId) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        final AbstractDocument<?> doc = entityManager.get(AbstractDocument.class, documentId);

        return doc != null && doc.getStatus() == DocumentStatus.PROCESSED
                && doc.getDateIncoming().before(DateUtils.MAX_DATE) // Проверка что документ проведён
                && DateUtils.isBeforeOrEqual(dateFrom, doc.getDateIncoming());
    }

    @Op
    @UsesDB
    public static Set<Product> getPreparedProductsOnStore(@Arg("date") final Date date, @Arg("store") final Store store) {
        // Candidate ingredients are the products present on the store at the date, as computed by
        // getProductsOnStore.
        final Set<Product> productsOnStore = getProductsOnStore(date, store);
        // With no products on the store there is nothing to match, so the query is skipped
        // entirely.
        if (productsOnStore.isEmpty()){
            return Collections.emptySet();
        }

        // split1 hands the product set to the query in parts and gathers their results. Each part
        // finds charts active at the date (start on or before it, end after it) having an item
        // from that part, and returns the distinct chart products.
        return PropertyUtil.split1(productsOnStore, productsPart -> {
            final Criteria criteria = HibernateSession.get().createCriteria(PreparedAssemblyChart.class, "ac");
            criteria.add(TimeTableItem.getDateFromProperty(PreparedAssemblyChart.class).lessOrEquals(date));
            criteria.add(PreparedAssemblyChart.DATE_TO.greaterThan(date));
            final Criteria itemsCriteria = criteria.createCriteria("items", "it").add(
                    PreparedAssemblyChartItem.PRODUCT.tableAlias("it").isIn(productsPart));

            return ProjectionBuilder.list(itemsCriteria, PreparedAssemblyChart.PRODUCT.tableAlias("ac").typedDistinctValue());
        }).stream()
                // Исключаем удалённые продукты
                .filter(p -> !p.isDeleted())
                .collect(Collectors.toSet());
    }

    /**
     * Builds the set from two sources. One is products with a grouped balance at the date. The
     * other is products whose latest transaction in the period up to the date is not an inventory
     * correction, so a product whose last movement was some other type stays listed.
     */
    @Op
    @UsesDB
    public static Set<Product> getProductsOnStore(@Arg("date") final Date date, @Arg("store") final Store store) {
        final Set<Product> result = Sets.newHashSet();

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        TransactionsDao txDao = RestoServiceLocator.get(TransactionsDao.class);
        // The keys of the grouped balance at the date form the first part of the result.
        AmountMap<Product, BigDecimal> storeBalance = txDao.getTotalGroupedAmount(date, store);
        result.addAll(storeBalance.getKeys());

        // Ascending order matters: later transactions overwrite earlier ones in lastProductsTx, so
        // each product ends with its latest movement.
        final Iterator<? extends TransactionWrapper> iterator = txDao.selectRange(IntervalCriteria.betweenIncludingLower(em.getPeriodStartDate(), date), store,
                TransactionsDao.SortOrder.ASCENDING);
        final Map<Product, TransactionWrapper> lastProductsTx = Maps.newHashMap();
        while (iterator.hasNext()) {
            TransactionWrapper tx = iterator.next();
            // Transactions without a product cannot be attributed and are skipped.
            if (tx.getProduct() != null) {
                lastProductsTx.put(tx.getProduct(), tx);
            }
        }

        for (Map.Entry<Product, TransactionWrapper> entry : lastProductsTx.entrySet()) {
            // Example: a product received, then last touched by an inventory correction, is added
            // only if its balance keys already include it.
            if (entry.getValue().getType() != TransactionType.INVENTORY_CORRECTION) {
                result.add(entry.getKey());
            }
        }

        return result;
    }

    /**
     * Combines the latest dates on the outgoing and incoming sides of transactions and keeps the
     * later of the two per product.
     */
    @UsesDB
    public static Map<Product, Date> getLastProductMovementDates(Store store) {
        // Each side is queried separately because a store can appear as source or destination of a
        // transaction.
        final Map<Product, Date> lastDatesFrom = getLastTransactionPartDates(store, AccountingTransaction.FROM);
        final Map<Product, Date> lastDatesTo = getLastTransactionPartDates(store, AccountingTransaction.TO);

        return Functions.aggregateValues(Functions.<Date>maxAggregator(), lastDatesFrom, lastDatesTo);
    }

    /**
     * Groups transactions by the product on the given side and takes the maximum date. The store
     * must be that side's account, the amount must be present and non-zero, and inventory
     * corrections are excluded.
     */
    private static Map<Product, Date> getLastTransactionPartDates(Store store, final AccountingTransaction.Part part) {
        ProjectionBuilder builder = new ProjectionBuilder();
        builder.append(part.getProduct().typedGroupValue());
        builder.append(AccountingTransaction.DATE.typedMax());

        final Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class);
        criteria.add(AccountingTransaction.TYPE.isNotEqualTo(TransactionType.INVENTORY_CORRECTION));
        criteria.add(part.getAccount().isEqualTo(store));
        criteria.add(part.getAmount().isNotNull());
        criteria.add(part.getAmount().isNotEqualTo(Decimal.ZERO));

        final List<CriteriaResult> resultList = builder.buildAndList(criteria);
        Map<Product, Date> lastDates = new HashMap<>();
        for (CriteriaResult result : resultList) {
            Product product = result.get(part.getProduct().typedGroupValue());
            Date maxDate = result.get(AccountingTransaction.DATE.typedMax());

            lastDates.put(product, maxDate);
        }

        return lastDates;
    }

    /**
     * With a department, merges the per-store inventory dates of its stores and keeps the later
     * date on collisions. Without one, it asks for all stores at once. A department with no stores
     * yields an empty map.
     */
    @UsesDB
    @NotNull
    public static Map<Product, Date> getLastInventoryDatesForDepartment(@Nullable DepartmentEntity department) {
        if (department != null) {
            final Collection<Store> stores = CorporationService.getStores(Collections.singleton(department), false);

            return stores.stream()
                    .map(StoreService::getLastInventoryDates)
                    .flatMap(storeInventoryDates -> storeInventoryDates.entrySet().stream())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, DateUtils::max));
        }
        return getLastInventoryDates(null);
    }

    /**
     * Reads through StoreServiceCache keyed by store, where null means all stores. A computed map
     * is stored, and the same map object goes back to this and later callers.
     */
    @UsesDB
    @NotNull
    public static Map<Product, Date> getLastInventoryDates(@Arg("store") @Nullable Store store) {
        StoreServiceCache cache = RestoServiceLocator.get(StoreServiceCache.class);
        Map<Product, Date> result = cache.getLastInventory(store);
        if (result == null) {
            result = getLastInventoryDatesImpl(store);
            cache.putLastInventory(store, result);
        }
        return result;
    }

    @NotNull
    private static Map<Product, Date> getLastInventoryDatesImpl(@Nullable Store store) {
        ProjectionBuilder builder = new ProjectionBuilder();
        builder.append(ProductInventoryEvent.PRODUCT.typedGroupValue());
        builder.append(ProductInventoryEvent.DATE.typedMax());

        final Criteria criteria = HibernateSession.get().createCriteria(ProductInventoryEvent.class);
        if (store != null) {
            criteria.add(ProductInventoryEvent.STORE.isEqualTo(store));
        }

        final List<CriteriaResult> resultList = builder.buildAndList(criteria);
        HashMap<Product, Date> lastDates = new HashMap<>();
        for (CriteriaResult result : resultList) {
            Product product = result.get(ProductInventoryEvent.PRODUCT.typedGroupValue());
            Date maxDate = result.get(ProductInventoryEvent.DATE.typedMax());

            lastDates.put(product, maxDate);
        }

        return lastDates;
    }


    /**
     * The date is moved one day forward before taking the balance, so the report reflects the
     * requested day including its own movements.
     */
    @Op
    @UsesDB
    public static StoresProductsBalance getStoresProductsBalanceReportForDate(
            @Arg("date") DateInfo date
    ) {
        final Date timestamp = date.plusDays(1).toDate();
        return getStoresProductsBalance(timestamp);
    }

    /**
     * <p>
     * Получение остатков на складах
     * </p>
     *
     * @param timestamp дата остатков
     * @param stores    если null - все склады
     * @param products  если null - все товары
     * @return остатки на складах
     */
    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    public static StoresProductsBalance getStoresProductsBalanceForStoresProducts(
            @Arg("timestamp") @NotNull final Date timestamp,
            @Arg("stores") @Nullable Collection<Store> stores,
            @Arg("products") @Nullable Collection<Product> products
    ) {
        // Amounts and sums are fetched as two separate store-product maps and combined into one
        // balance object. A null for stores or products means no restriction on that dimension.
        final TransactionsDao dao = RestoServiceLocator.get(TransactionsDao.class);
        final AmountMap<StoreProductPair, BigDecimal> amountMap =
                dao.getTotalDetailedAmountByStoresProducts(timestamp, stores, products);
        final AmountMap<StoreProductPair, BigDecimal> sumMap =
                dao.getTotalDetailedSumByStoresProducts(timestamp, stores, products);
        return new StoresProductsBalance(timestamp, amountMap,
                sumMap);
    }

    /**
     * <p>
     * Получение остатков на складах
     * </p>
     *
     * @param timestamp дата остатков
     * @return остатки на складах
     */
    @Op
    @UsesDB(requiresSync = false)
    public static StoresProductsBalance getStoresProductsBalance(@Arg("timestamp") @NotNull final Date timestamp) {
        return getStoresProductsBalanceForStoresProducts(timestamp, null, null);
    }

    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    public static StoreBalance getStoreBalance(
            @Arg("timestamp") @NotNull final Date timestamp,
            @Arg("store") @NotNull final Store store
    ) {
        return getStoreProductsBalance(
                timestamp, store, null);
    }

    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    public static StoreBalance getStoreProductsBalance(
            @Arg("timestamp") @NotNull final Date timestamp,
            @Arg("store") @NotNull final Store store,
            @Arg("products") @Nullable Collection<Product> products) {
        final Collection<Store> stores = Collections.singleton(store);
        StoreBalance balance = getStoresProductsBalanceForStoresProducts(timestamp, stores, products).getBalance(store);
        return balance == null ? new StoreBalance(store) : balance;
    }

    /**
     * Maps each cooking place type to the set of default stores of its sections. Null sections and
     * sections without a default store are skipped, and a type's set is created on first use.
     */
    private static void addPlaceMap(Map<CookingPlaceType, Set<Store>> typeToStore,
                                    Map<CookingPlaceType, RestaurantSection> placeMap) {
        for (Map.Entry<CookingPlaceType, RestaurantSection> entry : placeMap.entrySet()) {
            final RestaurantSection section = entry.getValue();
            if (section != null && section.getDefaultStore() != null) {
                Set<Store> stores = typeToStore.computeIfAbsent(entry.getKey(), k -> new HashSet<>());
                stores.add(section.getDefaultStore());
            }
        }
    }

    /**
     * Расчет остатков по складам на заданное время включительно
     * без учета количества товаров, движение которых внесено указанным документом.
     *
     * @param timestamp  время остатков
     * @param documentId Проверяемый документ
     * @return остатки на складах
     */
    @Op
    @UsesDB
    public static StoresProductsBalance getStoresBalanceExceptDocument(
            @Arg("timestamp") final Date timestamp, @Arg("documentId") final Guid documentId) {
        // Null stores and products mean the balance covers every store and product.
        return getStoresBalanceExceptDocumentForProducts(timestamp, documentId, null, null);
    }

    @Op
    @UsesDB
    public static StoresProductsBalance getStoresBalanceExceptDocumentForProducts(
            @Arg("timestamp") Date timestamp,
            @Arg("documentId") Guid documentId,
            @Arg("stores") @Nullable Collection<Store> stores,
            @Arg("products") @Nullable Collection<Product> products) {
        final TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);

        // The timestamp is moved past the given instant so movements at that exact moment count,
        // matching the inclusive contract documented above.
        timestamp = HibernateUtil.nextDateStrict(timestamp);
        AmountMap<StoreProductPair, BigDecimal> amountMap;
        amountMap = transactionsDao.getTotalDetailedAmountByStoresProducts(timestamp, stores, products);
        AmountMap<StoreProductPair, BigDecimal> sumMap =
                transactionsDao.getTotalDetailedSumByStoresProducts(timestamp, stores, products);

        // Unlike the turnover variant, no status or date check is made on the document: all of its
        // store-product amounts are subtracted whenever an id is given. Sums are left as they are.
        if (documentId != null) {
            DocumentTransactionsInfo info = transactionsDao.getDocumentTransactionsInfo(
                    documentId, Collections.emptySet());
            for (Map.Entry<StoreProductPair, ProductValue> entry : info.getProductValuesByStoreProduct().entrySet()) {
                StoreProductPair storeProductPair = entry.getKey();
                ProductValue productValue = entry.getValue();
                amountMap.subtract(storeProductPair, productValue.getAmount());
            }
        }
        // The returned balance carries the shifted timestamp, not the caller's value.
        return new StoresProductsBalance(timestamp, amountMap, sumMap);
    }

    @ApiVisibleMethod
    @Op
    @UsesDB
    @NotNull
    public static Map<Product, BigDecimal> getProductsBalanceForDate(@Arg("date") @NotNull DateInfo date) {
        return getProductsBalanceForDateDepartment(date, null);
    }

    /**
     * Caches per calendar day, then per department. Optional turns a null department into
     * Optional.empty so it can serve as a map key. A miss computes the balance, adds it to the
     * day's map (new if absent) and stores that map back.
     */
    @UsesDB
    @NotNull
    public static Map<Product, BigDecimal> getProductsBalanceForDateDepartment(@NotNull DateInfo date, @Nullable DepartmentEntity department) {
        StoreServiceCache cache = RestoServiceLocator.get(StoreServiceCache.class);
        LocalDate localDate = date.toLocalDate();
        Map<Optional<DepartmentEntity>, Map<Product, BigDecimal>> dateCache =
                cache.getProductBalance(localDate);

        Map<Product, BigDecimal> result;
        Optional<DepartmentEntity> departmentOptional = Optional.ofNullable(department);
        // A day that was cached for one department still misses for another, so each department is
        // computed once per day.
        if (dateCache == null || !dateCache.containsKey(departmentOptional)) {
            result = computeProductsBalanceForDateDepartment(date, department);
            if (dateCache == null) {
                dateCache = new HashMap<>();
            }
            dateCache.put(departmentOptional, result);
            cache.putProductBalance(localDate, dateCache);
        } else {
            result = dateCache.get(departmentOptional);
        }

        return result;
    }

    @NotNull
    private static Map<Product, BigDecimal> computeProductsBalanceForDateDepartment(@NotNull DateInfo date, @Nullable DepartmentEntity department) {
        // Without a department, the grouped balance over all stores is used directly.
        if (department == null) {
            return computeProductsBalanceForDate(date);
        }

        Collection<Store> stores = CorporationService.getStores(Collections.singleton(department), false);

        StoresProductsBalance storesProductsBalance = getStoresProductsBalanceForStoresProducts(date.toDate(), stores, null);

        Map<Product, BigDecimal> result = new HashMap<>();

        // Adds amounts across the department's stores. Example: 2 kg on one store and 3 kg on
        // another give 5 kg. Stores without a balance entry contribute nothing.
        stores.forEach(store -> {
            StoreBalance balance = storesProductsBalance.getBalance(store);
            if (balance != null) {
                Map<Product, BigDecimal> amounts = balance.getAmounts();
                for (Map.Entry<Product, BigDecimal> entry : amounts.entrySet()) {
                    result.merge(entry.getKey(), entry.getValue(), BigDecimal::add);
                }
            }
        });

        return result;
    }

    @NotNull
    public static Map<Product, BigDecimal> computeProductsBalanceForDate(@NotNull DateInfo date) {
        // One day is added so the balance includes the whole requested day.
        final Date timestamp = date.plusDays(1).toDate();

        return RestoServiceLocator.get(TransactionsDao.class).getTotalGroupedAmount(timestamp).getAmounts();
    }

    /**
     * Builds a report of where one product is used. It walks up the assembly charts to the dishes
     * that contain it, prices the product by sliding average and the dishes ingredient-wise, and
     * adds price-list items when exactly one department is involved.
     */
    @Op
    @UsesDB(requiresSync = false)
    public static ProductEntryReport getProductUsagesByProduct(@Arg("date") @NotNull DateInfo date,
                                                               @Arg("product") @NotNull Product productToFind,
                                                               @Arg("departments") @Nullable Set<DepartmentEntity> departments) {
        Collection<Product> products = Collections.singleton(productToFind);
        // Stores are computed before the department default below, so without departments they
        // stay null and costs cover all stores.
        Collection<Store> stores = departments != null ? CorporationService.getStores(departments, false) : null;
        final Date reportDate = date.toDate();
        final Date costPriceDate = date.plusDays(1).toDate();
        // Outside the chain edition, a missing department set falls back to the single department
        // of the corporated hierarchy, so chart items are resolved for it.
        if (departments == null && !EditionManager.INSTANCE.current().isChain()) {
            departments = Collections.singleton(CorporationService.getRMSCorporatedHierarchy().getDepartment());
        }

        // рекурсия "сверху" - к комплексным блюдам
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        AssemblyChartItemNode root = new AssemblyChartItemNode(null, productToFind);
        AssemblyChartItemTreeRecursiveBuilder treeBuilder = new AssemblyChartItemTreeRecursiveBuilder(reportDate, departments);
        // The tree walk runs inside a transaction only when the report date is in the entity
        // manager's period; otherwise it runs directly.
        if (entityManager.isInPeriod(reportDate)) {
            entityManager.runTransacted(() -> treeBuilder.fillAssemblyChartItemNodeRecursive(root));
        } else {
            treeBuilder.fillAssemblyChartItemNodeRecursive(root);
        }
        final AssemblyChartItemTree tree = new AssemblyChartItemTree(root);

        // скользящая себестоимость для прямых вхождений
        Map<Product, EvaluableDecimalValue> costPrices = getSlidingAvgProductCostsForProducts(costPriceDate, stores, products, false);
        Map<Product, EvaluableDecimalValue> allPrices = new HashMap<>();
        allPrices.putAll(costPrices);

        // поштучная себестоимость для транзитивных вхождений
        Collection<Product> dishes = root.getNodeItems()
                .stream().map(item -> item.getChart().getProduct())
                .collect(Collectors.toList());
        // allNeedProductCostsEvaluated is false, so ingredient costs missing from costPrices are
        // computed and added to that map. allPrices was copied earlier and does not receive them.
        Map<Product, EvaluableDecimalValue> dishesCostPrices =
                getIngredientWiseProductCosts(costPriceDate, stores, dishes, costPrices, departments, true, false);
        allPrices.putAll(dishesCostPrices);

        // цены
        Map<Product, PriceListItem> priceListItems = new HashMap<>();
        // Price-list items are looked up only for a single department; otherwise the report gets
        // an empty map.
        if (departments != null && departments.size() == 1) {
            priceListItems = ProductsService.getPriceListItemsByDepartmentBase(reportDate, departments.iterator().next());
        }

        return new ProductEntryReport(productToFind, reportDate, tree, allPrices, priceListItems);
    }


    /**
     * Returns the dishes whose charts contain any of the given products at the date. All trees are
     * built in one transaction, and the set removes dishes reached from several products.
     */
    @Op
    @UsesDB(requiresSync = false)
    public static Collection<Product> getProductUsages(@Arg("date") @NotNull Date date,
                                                       @Arg("products") @NotNull Collection<Product> products,
                                                       @Arg("departments") @Nullable Set<DepartmentEntity> departments) {
        // Same non-chain default as in getProductUsagesByProduct: without departments the
        // hierarchy's single department is used.
        if (departments == null && !EditionManager.INSTANCE.current().isChain()) {
            departments = Collections.singleton(CorporationService.getRMSCorporatedHierarchy().getDepartment());
        }

        // рекурсия "сверху" - к комплексным блюдам
        AssemblyChartItemTreeRecursiveBuilder treeBuilder = new AssemblyChartItemTreeRecursiveBuilder(date, departments);

        Collection<Product> dishes = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            Set<Product> dishesResult = new HashSet<>();

            for (Product productToFind : products) {
                AssemblyChartItemNode root = new AssemblyChartItemNode(null, productToFind);
                treeBuilder.fillAssemblyChartItemNodeRecursive(root);

                Collection<Product> nodeDishes = root.getNodeItems()
                        .stream().map(item -> item.getChart().getProduct())
                        .collect(Collectors.toList());

                dishesResult.addAll(nodeDishes);
            }

            return dishesResult;
        });

        return dishes;
    }

    /**
     * Three passes. The first sorts keys into assembled products and directly costed ones,
     * collecting needed products per store. The second prices those products from PriceTable at
     * the date. The third costs assembled keys from their ingredients, overwriting any direct
     * price for the same key.
     */
    @Op
    @UsesDB
    public static Map<ProductSizeStoreKey, EvaluableDecimalValue> getCostPricesByDateForPairs(
            @Arg("keys") Set<ProductSizeStoreKey> keys,
            @Arg("date") Date date, @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {
        Map<ProductSizeStoreKey, EvaluableDecimalValue> result = new HashMap<>();

        // склад -> (продукт -> себестоимость)
        Map<Store, Map<Product, EvaluableDecimalValue>> ingredientsByStores = new HashMap<>();
        Map<ProductSizeStoreKey, PreparedAssemblyChart> preparedAssemblyChartCache = new HashMap<>();

        // The key set of prepared charts is read once, so products without a chart skip the date
        // lookup.
        final Collection<Product> productsWithCharts = PreparedAssemblyChartTable.getInstance().getAllKeys();

        for (ProductSizeStoreKey key : keys) {
            final Store store = key.getStore();

            PreparedAssemblyChart preparedAssemblyChart = null;
            if (productsWithCharts.contains(key.getProduct())) { // Оптимизированный доступ
                preparedAssemblyChart = PreparedAssemblyChartTable.getInstance().getByDate(key.getProduct(), date);
            }

            // Ingredient-wise costing applies only when the chart's writeoff strategy for this
            // key's store is ASSEMBLE; all other keys are priced directly.
            if (preparedAssemblyChart != null && preparedAssemblyChart.getWriteoffStrategyFor(store) == ProductWriteoffStrategy.ASSEMBLE) {
                preparedAssemblyChartCache.put(key, preparedAssemblyChart);

                // A chart without items is still remembered, so the third pass gives the key a
                // zero cost through the empty-map branch of
                // computeProductIngredientWiseCosInternal.
                if (preparedAssemblyChart.getItems().isEmpty()) {
                    continue;
                }

                Map<Product, EvaluableDecimalValue> storeIngredients = ingredientsByStores.computeIfAbsent(store, s -> new HashMap<>());
                // Ingredients are taken for the key's product size and amount factor, so different
                // sizes of one dish can need different quantities.
                preparedAssemblyChart
                        .getProductsMap(store)
                        .getFor(key.getProductSize(), key.getAmountFactor())
                        .getKeys()
                        .forEach(product1 -> {
                            // Registers the ingredient with a null placeholder; the map's keys
                            // drive the price lookup in the second pass.
                            EvaluableDecimalValue value = storeIngredients.put(product1, null);
                        });

            } else {
                // Non-assembled keys register their own product on the store so it gets priced
                // directly.
                ingredientsByStores.computeIfAbsent(store, s -> new HashMap<>())
                        .put(key.getProduct(), null);
            }
        }

        for (Map.Entry<Store, Map<Product, EvaluableDecimalValue>> entry : ingredientsByStores.entrySet()) {
            final Store store = entry.getKey();
            final Map<Product, EvaluableDecimalValue> storeIngredients = entry.getValue();

            for (Product product : storeIngredients.keySet()) {
                final StoreProductPair storeProductPair = new StoreProductPair(store, product);
                final PriceTableItem costPriceItem = PriceTable.getInstance().getByDate(storeProductPair, date);

                EvaluableDecimalValue productCost;

                // With no price-table entry, the product's estimated purchase price is used and
                // marked as evaluative when requested, and a zero value otherwise.
                if (costPriceItem == null) {
                    productCost = withEstimatedPurchasePrices
                            ? new EvaluableDecimalValue(product.getEstimatedPurchasePrice(), true)
                            : EvaluableDecimalValue.EVAL_ZERO;
                } else {
                    final ProductValue productValue = costPriceItem.getValue();
                    // A found entry is turned into the cost of one unit via
                    // getAverageProductSum(BigDecimal.ONE).
                    productCost = new EvaluableDecimalValue(productValue.getAverageProductSum(BigDecimal.ONE));
                }

                storeIngredients.put(product, productCost);

                // A direct price is copied to the result only when the caller asked for the
                // product at default size and amount factor on this store.
                final ProductSizeStoreKey key = ProductSizeStoreKey.of(store, product,
                        ProductSizeConstants.DEFAULT_PRODUCT_SIZE, ProductSizeConstants.DEFAULT_AMOUNT_FACTOR);
                if (keys.contains(key)) {
                    result.put(key, productCost);
                }
            }
        }

        // Assembled keys are costed from their store's ingredient prices and overwrite any direct
        // value put for the same key in the second pass.
        for (Map.Entry<ProductSizeStoreKey, PreparedAssemblyChart> entry : preparedAssemblyChartCache.entrySet()) {
            final Store store = entry.getKey().getStore();
            AmountMap<Product, BigDecimal> productMap = entry.getValue().getProductsMap(store).getFor(entry.getKey().getProductSize(), entry.getKey().getAmountFactor());
            EvaluableDecimalValue productCost = computeProductIngredientWiseCosInternal(ingredientsByStores.get(store), withEstimatedPurchasePrices, productMap);
            result.put(entry.getKey(), productCost);
        }
        return result;
    }

    @Op
    @UsesDB
    public static List<Map<Product, CostPriceChangeItem>> getCostPricesByDepartments(
            @Arg("dateOne") Date dateOne,
            @Arg("dateTwo") Date dateTwo,
            @Arg("departments") @Nullable Set<DepartmentEntity> departments,
            @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {
        // One cost-change map per department, in iteration order; a null set means every
        // non-deleted department.
        List<Map<Product, CostPriceChangeItem>> result = Lists.newArrayList();
        Collection<DepartmentEntity> resultDepartments = departments != null
                ? departments
                : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DepartmentEntity.class);
        for (DepartmentEntity department : resultDepartments) {
            result.add(getCostPricesByDepartment(dateOne, dateTwo, department, withEstimatedPurchasePrices));
        }
        return result;
    }


    /**
     * Compares one department's cost prices at two dates and attaches sale prices at both. Cost
     * dates come from the business-day interval; the second sale-price date is dateTwo truncated
     * to the day.
     */
    private static Map<Product, CostPriceChangeItem> getCostPricesByDepartment(
            @Arg("dateOne") Date dateOne,
            @Arg("dateTwo") Date dateTwo,
            @Arg("department") @NotNull DepartmentEntity department,
            @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {
        IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(dateOne, dateTwo);

        Date dateFrom = dateCriteria.getFrom();
        Date costPriceDateTo = dateCriteria.getTo();
        Date salePriceDateTo = DateUtils.truncateToDay(dateTwo);

        List<Store> stores;
        // In the chain edition only the department's stores count; otherwise every non-deleted
        // store is used.
        if (EditionManager.INSTANCE.current().isChain()) {
            stores = CorporationService.getStores(department);
        } else {
            stores = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Store.class);
        }
        final Map<Product, CostPriceChangeItem> result = new HashMap<>();
        // Costs are computed when stores is null or non-empty. With an empty list the result stays
        // empty, so the sale-price step has nothing to fill.
        if (stores == null || !stores.isEmpty()) {
            Map<Product, EvaluableDecimalValue> slidingAvgProductCostsDateOne =
                    getSlidingAvgProductCosts(dateFrom, stores, withEstimatedPurchasePrices);
            Map<Product, EvaluableDecimalValue> ingredientWiseSlidingCostsOnDateOne =
                    getIngredientWiseProductCosts(dateFrom, stores, null,
                            slidingAvgProductCostsDateOne, department, withEstimatedPurchasePrices, true);

            Map<Product, EvaluableDecimalValue> slidingAvgProductCostsDateTwo =
                    getSlidingAvgProductCosts(costPriceDateTo, stores, withEstimatedPurchasePrices);
            Map<Product, EvaluableDecimalValue> ingredientWiseSlidingCostsOnDateTwo =
                    getIngredientWiseProductCosts(costPriceDateTo, stores, null,
                            slidingAvgProductCostsDateTwo, department, withEstimatedPurchasePrices, true);

            // Ingredient-wise costs at the first date seed the result, with zero for the second
            // date until it is filled.
            for (Map.Entry<Product, EvaluableDecimalValue> entry : ingredientWiseSlidingCostsOnDateOne.entrySet()) {
                result.put(entry.getKey(), new CostPriceChangeItem(
                        entry.getKey(), dateFrom, costPriceDateTo,
                        entry.getValue(),
                        EvaluableDecimalValue.EVAL_ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO,
                        department
                ));
            }
            // Second-date ingredient-wise costs update existing items or create items with a zero
            // first-date cost.
            for (Map.Entry<Product, EvaluableDecimalValue> entry : ingredientWiseSlidingCostsOnDateTwo.entrySet()) {
                if (result.containsKey(entry.getKey())) {
                    result.get(entry.getKey()).setCostPriceOnDateTwo(entry.getValue());
                } else {
                    result.put(entry.getKey(), new CostPriceChangeItem(
                            entry.getKey(), dateFrom, costPriceDateTo,
                            EvaluableDecimalValue.EVAL_ZERO,
                            entry.getValue(),
                            BigDecimal.ZERO, BigDecimal.ZERO,
                            department
                    ));
                }
            }

            // Sliding costs at the first date only add products not already present, so an
            // ingredient-wise first-date cost is kept.
            for (Map.Entry<Product, EvaluableDecimalValue> entry : slidingAvgProductCostsDateOne.entrySet()) {
                if (!result.containsKey(entry.getKey())) {
                    result.put(entry.getKey(), new CostPriceChangeItem(
                            entry.getKey(), dateFrom, costPriceDateTo,
                            entry.getValue(),
                            EvaluableDecimalValue.EVAL_ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO,
                            department
                    ));
                }
            }

            for (Map.Entry<Product, EvaluableDecimalValue> entry : slidingAvgProductCostsDateTwo.entrySet()) {
                if (result.containsKey(entry.getKey())) {
                    result.get(entry.getKey()).setCostPriceOnDateTwo(entry.getValue());
                } else {
                    result.put(entry.getKey(), new CostPriceChangeItem(
                            entry.getKey(), dateFrom, costPriceDateTo,
                            EvaluableDecimalValue.EVAL_ZERO,
                            entry.getValue(),
                            BigDecimal.ZERO, BigDecimal.ZERO,
                            department
                    ));
                }
            }
        }

        Map<Product, BigDecimal> salePricesOnDateOne = PriceListTable.getInstance().getProductsPricesByDate(dateFrom, department);
        Map<Product, BigDecimal> salePricesOnDateTwo = PriceListTable.getInstance().getProductsPricesByDate(salePriceDateTo, department);

        for (Map.Entry<Product, CostPriceChangeItem> entry : result.entrySet()) {
            // A product listed in the price list with a null price gets zero; a product absent
            // from the list falls back to its default sale price. The second date below follows
            // the same rule.
            if (salePricesOnDateOne.containsKey(entry.getKey())) {
                BigDecimal salePrice = salePricesOnDateOne.get(entry.getKey());
                if (salePrice == null) {
                    salePrice = BigDecimal.ZERO;
                }
                entry.getValue().setSalePriceOnDateOne(salePrice);
            } else {
                entry.getValue().setSalePriceOnDateOne(entry.getKey().getDefaultSalePrice());
            }
            if (salePricesOnDateTwo.containsKey(entry.getKey())) {
                BigDecimal salePrice = salePricesOnDateTwo.get(entry.getKey());
                if (salePrice == null) {
                    salePrice = BigDecimal.ZERO;
                }
                entry.getValue().setSalePriceOnDateTwo(salePrice);
            } else {
                entry.getValue().setSalePriceOnDateTwo(entry.getKey().getDefaultSalePrice());
            }
        }

        return result;
    }

    /**
     * Convenience form covering every product.
     */
    public static Map<Product, EvaluableDecimalValue> getCostPricesByDate(@Arg("date") Date date,
                                                                          @Arg("store") @Nullable Store store,
                                                                          @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {
        return getCostPricesByDateForProducts(date, store, null, withEstimatedPurchasePrices);
    }

    /**
     * Combines sliding and ingredient-wise costs into the operating cost for one store, or all
     * stores when store is null. The store's department selects the chart composition, and the
     * store decides each product's writeoff strategy.
     */
    @Op
    @UsesDB
    public static Map<Product, EvaluableDecimalValue> getCostPricesByDateForProducts(@Arg("date") Date date,
                                                                                     @Arg("store") @Nullable Store store,
                                                                                     @Arg("products") @Nullable Collection<Product> products,
                                                                                     @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {
        final List<Store> stores = (store == null) ? null : Lists.newArrayList(store);

        DepartmentEntity department = (store == null) ? null : store.getDepartment();
        Map<Product, EvaluableDecimalValue> slidingAvgProductCosts =
                getSlidingAvgProductCostsForProducts(date, stores, products, withEstimatedPurchasePrices);
        Map<Product, EvaluableDecimalValue> ingredientWiseSlidingCosts =
                getIngredientWiseProductCosts(date, stores, products, slidingAvgProductCosts, department, withEstimatedPurchasePrices, products == null);

        return getOperatingProductCosts(date, slidingAvgProductCosts, ingredientWiseSlidingCosts, store);
    }

    /**
     * Adds estimated purchase prices, marked evaluative, only for products that have no cost yet
     * and a non-null, non-zero estimate. Existing entries are never replaced. The product scan
     * runs inside a transaction.
     */
    private static void addEstimatedProductCosts(Map<Product, EvaluableDecimalValue> r) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            for (final Product product : RestoServiceLocator.get(EntityManager.class).getAll(Product.class)) {
                if (!r.containsKey(product) && product.getEstimatedPurchasePrice() != null
                        && product.getEstimatedPurchasePrice().signum() != 0) {
                    r.put(product, new EvaluableDecimalValue(product.getEstimatedPurchasePrice(), true));
                }
            }
        });
    }

    @Op
    @UsesDB
    public static Map<Product, BigDecimal> getNonEstimatedSlidingProductCosts(
            @Arg("date") Date date, @Arg("stores") @Nullable Collection<Store> stores) {
        // An empty store list is treated like null, meaning all stores.
        if (stores != null && stores.isEmpty()) {
            stores = null;
        }
        return getNonEstimatedSlidingProductCostsForProducts(date, stores, null);
    }

    @Op
    @UsesDB
    public static Map<Product, BigDecimal> getNonEstimatedSlidingProductCostsForProducts(
            @Arg("date") Date date,
            @Arg("stores") @Nullable Collection<Store> stores,
            @Arg("products") @Nullable Collection<Product> products) {
        // One millisecond is taken off so the balance is the one strictly before the given moment.
        // Example: midnight becomes 23:59:59.999 of the previous day.
        final Date dateJustBefore = new Date(date.getTime() - 1);
        Map<Product, BigDecimal> result = getNonEstimatedSlidingProductCosts(dateJustBefore, stores, products, StoreProductPair.FUNCTION_PRODUCT);
        // Products that got no average from balances are then priced from PriceTable at the same
        // moment.
        addCostsForProductsWithZeroBalance(dateJustBefore, stores, products, result);
        return result;
    }

    /**
     * Расчитывает среднюю себестоимость продуктов как отношение суммы остатков к их количеству
     *
     * @param date     -- дата, на которую берутся остатки
     * @param stores   -- если задан список складов, то учитываются только выбранные склады
     * @param products -- если задан, то считаем только для этого набора продуктов, иначе всех
     * @param <TKey>   тип ключа - используется для задания, будем отдавать ли данные в разрезе продуктов (<Product>)
     *                 или пар склад-продукт (<StoreProductPair>)
     * @return возвращает мапу продуктов или пар склад-продукт и значение средней цены
     */
    @UsesDB
    private static <TKey> Map<TKey, BigDecimal> getNonEstimatedSlidingProductCosts(Date date,
                                                                                   @Nullable Collection<Store> stores,
                                                                                   @Nullable Collection<Product> products,
                                                                                   Function<StoreProductPair, TKey> keyFunction) {
        // Amounts and sums are accumulated per key, split by the sign of each store-product
        // amount. A zero amount goes to the negative side because only a signum above zero counts
        // as positive.
        final AmountMap<TKey, BigDecimal> totalAmount = AmountMap.newInstance();
        final AmountMap<TKey, BigDecimal> totalSum = AmountMap.newInstance();
        final AmountMap<TKey, BigDecimal> totalAmountNegative = AmountMap.newInstance();
        final AmountMap<TKey, BigDecimal> totalSumNegative = AmountMap.newInstance();

        final AmountMap<StoreProductPair, BigDecimal> totalGroupedAmount = RestoServiceLocator.get(TransactionsDao.class).getTotalDetailedAmountByStoresProducts(date, stores, products);
        final AmountMap<StoreProductPair, BigDecimal> totalGroupedSum = RestoServiceLocator.get(TransactionsDao.class).getTotalDetailedSumByStoresProducts(date, stores, products);

        for (StoreProductPair pair : totalGroupedAmount.getKeys()) {
            final BigDecimal amount = totalGroupedAmount.getAmount(pair);
            final BigDecimal sum = totalGroupedSum.getAmount(pair);
            final boolean positive = amount.signum() > 0;
            final TKey key = keyFunction.apply(pair);
            (positive ? totalAmount : totalAmountNegative).add(key, amount);
            (positive ? totalSum : totalSumNegative).add(key, sum);
        }

        // для ключей, у которых нет ни одного положительного остатка, берем отрицательные остатки
        for (TKey key : totalAmountNegative.getKeys()) {
            if (!totalAmount.contains(key)) {
                totalAmount.setAmount(key, totalAmountNegative.getAmount(key));
                totalSum.setAmount(key, totalSumNegative.getAmount(key));
            }
        }
        final Map<TKey, BigDecimal> result = Maps.newHashMap();
        for (TKey key : totalAmount.getKeys()) {
            // Keys without an accumulated sum are left out of the result.
            if (totalSum.contains(key)) {
                result.put(
                        key,
                        DecimalUtils.MATH_MONEY_STRATEGY.divide(totalSum.getAmount(key), totalAmount.getAmount(key))
                );
            }
        }
        return result;
    }

    /**
     * Расчет текущей (на указанную дату) средней цены/себестоимости продуктов
     *
     * @param date     дата на которую средняя цена считается
     * @param stores   склады, по которым считаем; пустой список или null - все склады
     * @param withEstimatedPurchasePrices добавлять ли расчетные закупочные цены для продуктов без себестоимости
     * @return средняя цена/себестоимость по продуктам на указанных складах
     */
    @Op
    @UsesDB
    public static Map<Product, EvaluableDecimalValue> getSlidingAvgProductCosts(
            @Arg("date") Date date,
            @Arg("stores") @Nullable Collection<Store> stores,
            @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {
        // An empty store list is normalised to null, meaning all stores.
        if (stores != null && stores.isEmpty()) {
            stores = null;
        }
        return getSlidingAvgProductCostsForProducts(date, stores, null, withEstimatedPurchasePrices);
    }

    @Op
    @UsesDB
    @IgnoreUsageCheck("Сейчас backOffice использует неоптимизированную функцию getSlidingAvgProductCosts. " +
            "Нужно переписать, чтобы использовал getSlidingAvgProductCostsForProducts (RMS-35860)")
    public static Map<Product, EvaluableDecimalValue> getSlidingAvgProductCostsForProducts(
            @Arg("date") Date date,
            @Arg("stores") @Nullable Collection<Store> stores,
            @Arg("products") @Nullable Collection<Product> products,
            @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices
    ) {
        // Computes non-estimated costs first, then wraps them as evaluable values; estimated
        // prices only fill gaps afterwards.
        Map<Product, BigDecimal> nonEstimatedCosts = getNonEstimatedSlidingProductCostsForProducts(date, stores, products);
        Map<Product, EvaluableDecimalValue> r = convertToEvaluableMap(nonEstimatedCosts);

        if (withEstimatedPurchasePrices) {
            addEstimatedProductCosts(r);
        }
        return r;
    }

    /**
     * Wraps each BigDecimal in an EvaluableDecimalValue with its default constructor, keeping the
     * same keys.
     */
    private static <T> Map<T, EvaluableDecimalValue> convertToEvaluableMap(Map<T, BigDecimal> map) {
        Map<T, EvaluableDecimalValue> r = Maps.newHashMap();
        for (Map.Entry<T, BigDecimal> e : map.entrySet()) {
            r.put(e.getKey(), new EvaluableDecimalValue(e.getValue()));
        }
        return r;
    }

    /**
     * Fills r with per-unit costs from PriceTable for products that got no sliding average. The
     * filtered collection is a live view of products not yet in r, and a null products argument
     * asks PriceTable for every product.
     */
    private static void addCostsForProductsWithZeroBalance(Date date, @Nullable Collection<Store> stores, @Nullable Collection<Product> products, @NotNull Map<Product, BigDecimal> r) {
        Collection<Product> productsToCalculate = products == null ? null : Collections2.filter(products, Predicates.not(Predicates.in(r.keySet())));
        // When every requested product already has a cost, the price table is not queried.
        if (productsToCalculate != null && productsToCalculate.isEmpty()) {
            return;
        }

        Map<StoreProductPair, ProductValue> costs = RestoServiceLocator.get(PriceTable.class).getProductsValues(stores, productsToCalculate, date);
        final Map<Product, ProductValue> productCosts = Maps.newHashMap();
        // Several stores can return values for one product; the first value is kept and later ones
        // are combined into it with add before the unit price is taken.
        for (Map.Entry<StoreProductPair, ProductValue> entry : costs.entrySet()) {
            if (r.containsKey(entry.getKey().getProduct())) {
                // себестоимость уже найдена
                continue;
            }

            if (!productCosts.containsKey(entry.getKey().getProduct())) {
                productCosts.put(entry.getKey().getProduct(), entry.getValue());
            } else {
                productCosts.get(entry.getKey().getProduct()).add(entry.getValue());
            }
        }

        // Only the price of one unit is kept in r, not the underlying amount and sum.
        r.putAll(productCosts.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry ->
                        entry.getValue().getAverageProductSum(BigDecimal.ONE)))); // Расчет только цены, и только за единицу
    }

    /**
     * Возвращает значения продуктов РАССЧИТАННЫЕ исходя из последнего прихода
     *
     * @param date -- дата, для которой требуется расчет
     * @return продукты и их последняя себестоимость
     */
    @UsesDB
    @NotNull
    public static Map<Product, EvaluableDecimalValue> getLastProductCosts(Date date, @Nullable Collection<Store> stores) {
        // Delegates to the last-income calculation over the given stores, where null means no
        // store restriction is passed on.
        return getLastValuesWithinStores(date, stores);
    }

    /**
     * Возвращает значения продуктов РАССЧИТАННЫЕ исходя из последнего прихода для выбранных складов в отдельности
     *
     * @param date   -- дата, для которой требуется расчет
     * @param stores -- список складов
     * @return продукты и их последняя себестоимость сгруппированные по складу
     */
    @Op
    @UsesDB
    @NotNull
    public static Map<Store, Map<Product, EvaluableDecimalValue>> getLastProductCostsByStores(@Arg("date") Date date, @Arg("stores") @NotNull Collection<Store> stores) {
        Map<Store, Map<Product, EvaluableDecimalValue>> result = new HashMap<>();

        // Each store is passed on its own as a one-element list, so the result never mixes incomes
        // across stores.
        for (Store store : stores) {
            Collection<Store> lastProductCosts = new ArrayList<>();
            lastProductCosts.add(store);
            result.put(store, getLastValuesWithinStores(date, lastProductCosts));
        }

        return result;
    }


    /**
     * Turns each last income into a unit cost of sum divided by amount. Example: 5 units received
     * for 60 give 12. Incomes with a non-positive amount are skipped, and a later income for the
     * same product overwrites an earlier one.
     */
    private static Map<Product, EvaluableDecimalValue> getLastValuesWithinStores(Date date,
                                                                                 @Nullable Collection<Store> stores) {
        Collection<PriceTableAllIncomeItem> lastIncomes = RestoServiceLocator.get(PriceTableAllIncome.class).getStoreLastIncomes(stores, date);
        Map<Product, EvaluableDecimalValue> result = new HashMap<>();
        lastIncomes.forEach(incomeItem -> {
            final Product product = incomeItem.getStoreProduct().getProduct();
            final BigDecimal amount = incomeItem.getValue().getAmount();
            if (amount.signum() > 0) {
                final BigDecimal sum = incomeItem.getValue().getSum();
                result.put(
                        product,
                        new EvaluableDecimalValue(DecimalUtils.MATH_MONEY_STRATEGY.divide(sum, amount))
                );
            }
        });
        return result;
    }

    /**
     * Рассчитаывает поштучную себестоимость продуктов
     *
     * @param date               -- дата расчета
     * @param departments        -- цеха, для которых берется состав техкарт
     * @param products           -- если задан, то считаем только для этого набора продуктов, иначе всех
     * @param evaluatedProductCosts -- уже рассчитанные себ-ти ингредиентов
     * @return продукты и уже пересчитанная поштучная себестоимость по ним
     */
    @UsesDB
    private static Map<Product, EvaluableDecimalValue> getIngredientWiseProductCosts(
            Date date, @Nullable Collection<Store> stores, @Nullable Collection<Product> products,
            Map<Product, EvaluableDecimalValue> evaluatedProductCosts, @Nullable Set<DepartmentEntity> departments,
            boolean withEstimatedPurchasePrices, boolean allNeedProductCostsEvaluated) {
        final Map<Product, EvaluableDecimalValue> result = new HashMap<>();

        PreparedAssemblyChartTable.getInstance().processAllByDate(date, charts -> {
            // 1. Для каждого продукта строим мап: ингредиент техкарты -> количество ингредиента.
            // 2. Собираем ингредиенты, себестоимость которых еще не рассчитана.
            // 3. При необходимости досчитываем их себестоимость и считаем себестоимость продуктов.
            final Map<Product, Pair<PreparedAssemblyChart, AmountMap<Product, BigDecimal>>> chartsMap = new HashMap<>();
            final Set<Product> ingredientsCostsReq = new HashSet<>();
            for (Map.Entry<Product, PreparedAssemblyChart> entry : charts.entrySet()) {
                final Product product = entry.getKey();
                final PreparedAssemblyChart chart = entry.getValue();

                // With a product filter, charts of other products are ignored entirely.
                if (products != null &&
                        !products.contains(product)) {
                    continue;
                }

                // The ingredient quantities depend on the departments, so one chart can yield
                // different compositions per department set.
                final AmountMap<Product, BigDecimal> ingredientsMap = chart.getProductsMapFor(departments);

                for (Product ingredient : ingredientsMap.getKeys()) {
                    if (!evaluatedProductCosts.containsKey(ingredient)) {
                        ingredientsCostsReq.add(ingredient);
                    }
                }
                chartsMap.put(product, new Pair<>(chart, ingredientsMap));
            }

            if (!allNeedProductCostsEvaluated) {
                // Missing ingredients get sliding average costs without estimated prices;
                // estimates, if requested, come in later through
                // computeProductIngredientWiseCosInternal.
                evaluatedProductCosts.putAll(getSlidingAvgProductCostsForProducts(date, stores, ingredientsCostsReq, false));
            }

            for (Map.Entry<Product, Pair<PreparedAssemblyChart, AmountMap<Product, BigDecimal>>> entry : chartsMap.entrySet()) {
                final Product product = entry.getKey();
                final AmountMap<Product, BigDecimal> amountMap = entry.getValue().getValue1();

                result.put(product, computeProductIngredientWiseCosInternal(evaluatedProductCosts, withEstimatedPurchasePrices, amountMap));
            }

        });

        return result;
    }

    /**
     * Single-department form; a null department becomes a one-element set holding null before the
     * chart composition is resolved.
     */
    private static Map<Product, EvaluableDecimalValue> getIngredientWiseProductCosts(
            Date date, @Nullable Collection<Store> stores, @Nullable Collection<Product> products,
            Map<Product, EvaluableDecimalValue> evaluatedProductCosts, @Nullable DepartmentEntity department,
            boolean withEstimatedPurchasePrices, boolean allNeedProductCostsEvaluated) {
        return getIngredientWiseProductCosts(date, stores, products, evaluatedProductCosts, Collections.singleton(department), withEstimatedPurchasePrices, allNeedProductCostsEvaluated);
    }

    /**
     * Sums quantity times unit cost over a chart's ingredients and rounds the total with the money
     * strategy, keeping the evaluative flag. Example: 0.5 kg at 40 plus 2 pieces at 7.5 give 20 +
     * 15 = 35.
     */
    private static EvaluableDecimalValue computeProductIngredientWiseCosInternal(Map<Product, EvaluableDecimalValue> ingredientCosts,
                                                                                 boolean withEstimatedPurchasePrices,
                                                                                 AmountMap<Product, BigDecimal> amountMap) {
        EvaluableDecimalValue value;
        // A chart without ingredients costs an evaluative zero rather than a plain zero.
        if (amountMap.isEmpty()) {
            value = EvaluableDecimalValue.EVAL_ZERO;
        } else {
            value = EvaluableDecimalValue.ZERO;
            for (Product chartProduct : amountMap.getKeys()) {
                final BigDecimal chartAmount = amountMap.getAmount(chartProduct);
                if (ingredientCosts.containsKey(chartProduct)) {
                    value = value.add(ingredientCosts.get(chartProduct).multiply(chartAmount));
                } else if (withEstimatedPurchasePrices) {
                    value = value.add(new EvaluableDecimalValue(chartProduct.getEstimatedPurchasePrice().multiply(chartAmount), true));
                } else {
                    value = value.add(EvaluableDecimalValue.EVAL_ZERO);
                }
            }
        }

        return new EvaluableDecimalValue(
                DecimalUtils.MATH_MONEY_STRATEGY.round(value.toBigDecimal()),
                value.isEvaluative()
        );
    }

    /**
     * Выдает расчет эксплуатационной стоимости  для заданных продуктов
     *
     * @param date               -- дата, на которую берутся техкарты
     * @param slidingAvgProductCosts -- Уже посчитанные средние значения
     * @param ingredientWiseCosts -- Уже посчитанные ingredientWise значения
     * @param store              -- склад для определения стратегии списания, или null
     * @return возвращает мапу продуктов и рассчитанной на них себестоимости
     */
    @UsesDB
    private static Map<Product, EvaluableDecimalValue> getOperatingProductCosts(@NotNull final Date date,
                                                                                @NotNull final Map<Product, EvaluableDecimalValue> slidingAvgProductCosts,
                                                                                @NotNull final Map<Product, EvaluableDecimalValue> ingredientWiseCosts,
                                                                                @Nullable final Store store) {
        final ConcurrentMap<Product, EvaluableDecimalValue> result = new ConcurrentHashMap<>();

        // The candidate products are the union of both cost maps' keys.
        ImmutableSet<Product> products = ImmutableSet.<Product>builder().addAll(slidingAvgProductCosts.keySet()).addAll(ingredientWiseCosts.keySet()).build();
        AssemblyChartTable.getInstance().processAllByDate(date, new ResultProcessor<Map<Product, AssemblyChart>>() {

            @Override
            public void process(Map<Product, AssemblyChart> assemblyCharts) {
                for (Product product : products) {
                    AssemblyChart assemblyChart = assemblyCharts.get(product);

                    final ProductWriteoffStrategy writeoffStrategy = assemblyChart != null
                            ? assemblyChart.getWriteoffStrategyFor(store)
                            : ProductWriteoffStrategy.DIRECT;

                    switch (writeoffStrategy) {
                        case DIRECT:
                            putIfCostExists(product, slidingAvgProductCosts, result);
                            break;
                        case ASSEMBLE:
                            putIfCostExists(product, ingredientWiseCosts, result);
                            break;
                        default:
                            // Any strategy other than the two handled values raises an
                            // illegal-argument error.
                            throw Exceptions.illegalArgument("Unknown value of ProductWriteoffStrategy %s", writeoffStrategy);
                    }
                }
            }

            private void putIfCostExists(@NotNull Product product,
                                         @NotNull Map<Product, EvaluableDecimalValue> costs,
                                         @NotNull ConcurrentMap<Product, EvaluableDecimalValue> target) {
                if (costs.containsKey(product)) {
                    target.put(product, costs.get(product));
                }
            }
        });

        return result;
    }

    /**
     * Возвращает рассчитанные значения себестоимостей продуктов с кэшированием.
     * @param department      -- точка для которой считается, или null
     * @return продукты и их себестоимости
     */
    @ApiVisibleMethod
    @Op
    @UsesDB
    @NotNull
    public static Map<Product, ProductCostAndOutput> getProductCostPricesByDepartment(@Arg("department") @Nullable DepartmentEntity department,
                                                                               @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {
        StoreServiceCache cache = RestoServiceLocator.get(StoreServiceCache.class);
        StoreServiceCache.DepartmentEstimatedPriceKey key = new StoreServiceCache.DepartmentEstimatedPriceKey(department, withEstimatedPurchasePrices);
        Map<Product, ProductCostAndOutput> result = cache.getProductCostPrices(key);
        //noinspection ConstantConditions
        if (result == null) {
            result = computeProductCostPricesByDepartment(department, withEstimatedPurchasePrices);
            cache.putProductCostPrices(key, result);
        }

        return result;
    }

    @Op
    @UsesDB
    public static Map<Product, ProductCostAndOutput> computeProductCostPricesByDepartment(@Arg("department") @Nullable DepartmentEntity department,
                                                                               @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {
        // Costs at the current moment; a department restricts the stores to its own, and a null
        // department leaves them null, meaning all stores.
        return getProductCostPricesByDate(new Date(), department, (department != null) ? CorporationService.getStores(department) : null, withEstimatedPurchasePrices);
    }

    @UsesDB
    public static Map<Product, ProductCostAndOutput> getProductCostPricesByProductsAndDate(@Arg("department") DepartmentEntity department,
                                                                                    @Arg("products") Collection<Product> products,
                                                                                    @Arg("date") Date date,
                                                                                    @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {
        // Computes the full department map and returns a Guava filterKeys view limited to the
        // requested products.
        final Map<Product, ProductCostAndOutput> map =
                getProductCostPricesByDate(date, department, (department != null) ? CorporationService.getStores(department) : null, withEstimatedPurchasePrices);
        return Maps.filterKeys(map, Predicates.in(products));
    }

    @Op
    @UsesDB
    public static Map<Product, ProductCostAndOutput> getProductCostPricesByAssemblyChartsAndDate(@Arg("department") DepartmentEntity department,
                                                                                           @Arg("assemblyChart") AssemblyChart assemblyChart,
                                                                                           @Arg("date") Date date,
                                                                                           @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {

        // Every product reachable through the chart and its nested charts is included before
        // filtering.
        final Collection<Product> products = ProductsAssemblyChartService.getAllAssemblyChartsRecursive(assemblyChart).getAllProductsRecursive();

        return getProductCostPricesByProductsAndDate(department, products, date, withEstimatedPurchasePrices);
    }

    // Берет только текущие цены
    public static Map<Product, ProductCostAndOutput> getProductCostPrices(@Arg("stores") Collection<Store> stores,
                                                                           @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {
        Set<DepartmentEntity> departments = stores != null ? Sets.newHashSet(Iterables.transform(stores, Store.DEPARTMENT_FUNCTION)) : Collections.<DepartmentEntity>emptySet();
        DepartmentEntity department = departments.size() == 1 ? Iterables.getOnlyElement(departments) : null;

        return getProductCostPricesByDate(new Date(), department, stores, withEstimatedPurchasePrices);
    }

    @Op
    @UsesDB
    public static Map<DepartmentEntity, Map<Product, EvaluableDecimalValue>> getNonEstimatedProductsCost(@Arg("date") Date date) {
        Map<DepartmentEntity, Map<Product, EvaluableDecimalValue>> result = Maps.newHashMap();
        Set<DepartmentEntity> departmentEntities = Collections.synchronizedSet(Sets.newHashSet());
        Set<Product> products = Collections.synchronizedSet(Sets.newHashSet());

        // Departments, products and the store index are loaded inside one executor task; the two
        // sets are synchronised because they are filled from that task and then read here.
        Multimap<DepartmentEntity, Store> storesByDepartment = RestoServiceLocator.get(RestoExecutor.class).execNow(() -> {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);

            departmentEntities.addAll(em.getAllNotDeletedCopy(DepartmentEntity.class));
            products.addAll(em.getAllNotDeletedCopy(Product.class));
            // Multimaps.index groups the non-deleted stores by department; a department without
            // stores gets an empty set below.
            return Multimaps.index(em.getAllNotDeletedCopy(Store.class), Store.DEPARTMENT_FUNCTION);
        });

        for (DepartmentEntity departmentEntity : departmentEntities) {
            Set<Store> stores = Sets.newHashSet(storesByDepartment.get(departmentEntity));

            result.put(departmentEntity, getNonEstimatedProductsCost(stores, departmentEntity, products, date));
        }

        return result;
    }

    /**
     * Returns, for the given products, a non-zero ingredient-wise cost where one exists and the
     * non-estimated sliding average otherwise. Estimated purchase prices are never used.
     */
    @NotNull
    @UsesDB
    public static Map<Product, EvaluableDecimalValue> getNonEstimatedProductsCost(Set<Store> stores, DepartmentEntity department, Set<Product> products, Date date) {
        Map<Product, EvaluableDecimalValue> costs = convertToEvaluableMap(getNonEstimatedSlidingProductCostsForProducts(date, stores, products));

        Map<Product, EvaluableDecimalValue> ingredientWiseCosts = getIngredientWiseProductCosts(date, stores, products, costs, department, false, products == null);

        Map<Product, EvaluableDecimalValue> result = Maps.newHashMap();

        for (Map.Entry<Product, EvaluableDecimalValue> entry : ingredientWiseCosts.entrySet()) {
            Product product = entry.getKey();

            // Ingredient-wise costs that are null or zero do not count, so such products fall back
            // to their sliding average in the next loop.
            if (products.contains(product) && !DecimalUtils.isNullOrZero(entry.getValue().toBigDecimal())) {
                result.put(product, entry.getValue());
            }
        }

        for (Map.Entry<Product, EvaluableDecimalValue> entry : costs.entrySet()) {
            if (products.contains(entry.getKey()) && !result.containsKey(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        return result;
    }


    /**
     * Возвращает рассчитанные значения себестоимостей продуктов на конкретно данную дату без кэширования
     *
     * @param date               -- дата для которой рассчитываем себестоимость
     * @param department      -- точка для которой считается, или null
     * @param stores - склады, на которых проверяется себестоимость
     * @return продукты и их себестоимости
     */
    private static Map<Product, ProductCostAndOutput> getProductCostPricesByDate(Date date,
                                                                          @Nullable DepartmentEntity department,
                                                                          @Nullable Collection<Store> stores, boolean withEstimatedPurchasePrices) {
        final Map<Product, ProductCostAndOutput> result = new HashMap<>();

        Map<Product, EvaluableDecimalValue> slidingAvgProductCosts;
        // With estimates on, a department given and an explicitly empty store list, only estimated
        // purchase prices are used. A department with no stores then still gets costs, instead of
        // the empty list widening to all stores.
        final boolean estimatedOnly = withEstimatedPurchasePrices && department != null
                && stores != null && stores.isEmpty();
        if (estimatedOnly) {
            //Выдаем только расчетную стоимость на цеху
            slidingAvgProductCosts = Maps.newHashMap();
            addEstimatedProductCosts(slidingAvgProductCosts);
        } else {
            slidingAvgProductCosts = getSlidingAvgProductCosts(
                    date, stores, withEstimatedPurchasePrices);
        }

        Map<Product, EvaluableDecimalValue> ingredientWiseSlidingCosts =
                getIngredientWiseProductCosts(date, stores, null, slidingAvgProductCosts, department, withEstimatedPurchasePrices, true);

        Map<Product, EvaluableDecimalValue> lastProductCosts;
        Map<Product, EvaluableDecimalValue> ingredientWiseLastCosts;
        // When last-income costs are disabled by property, or in the estimates-only case, the
        // sliding costs stand in for them, so both pairs of columns carry the same values.
        if (RestoServiceLocator.get(RestoProperties.class).isDisableFifoCosts() || estimatedOnly) {
            lastProductCosts = slidingAvgProductCosts;
            ingredientWiseLastCosts = ingredientWiseSlidingCosts;
        } else {
            lastProductCosts = getLastProductCosts(date, stores);
            ingredientWiseLastCosts =
                    getIngredientWiseProductCosts(date, stores, null, lastProductCosts, department, withEstimatedPurchasePrices, true);
        }

        // Operating costs are computed without a store, so each chart's writeoff strategy is taken
        // for a null store.
        Map<Product, EvaluableDecimalValue> operatingProductCosts =
                getOperatingProductCosts(date, slidingAvgProductCosts, ingredientWiseSlidingCosts, null);

        // Проходимся всем продуктам, что выдала какая-либо функция чтобы сформировать все возможные варианты
        Set<Product> products = new HashSet<>();
        products.addAll(slidingAvgProductCosts.keySet());
        products.addAll(lastProductCosts.keySet());
        products.addAll(ingredientWiseSlidingCosts.keySet());
        products.addAll(ingredientWiseLastCosts.keySet());
        products.addAll(operatingProductCosts.keySet());

        // Null product keys are dropped before comments are fetched and entries are built.
        final Collection<Product> notNullProducts = Sets.filter(products, Predicates.<Product>notNull());

        Map<Product, String> productOutputComments = ProductsAssemblyInfoService.getProductOutputComments(date, notNullProducts);

        for (Product product : notNullProducts) {
            // The last cost is unwrapped to a plain BigDecimal, or null when missing; the other
            // variants stay evaluable and may be null.
            ProductCostAndOutput productCostAndOutput = new ProductCostAndOutput(product, date, slidingAvgProductCosts.get(product),
                    lastProductCosts.containsKey(product) ? lastProductCosts.get(product).toBigDecimal() : null,
                    ingredientWiseSlidingCosts.get(product),
                    ingredientWiseLastCosts.get(product),
                    operatingProductCosts.get(product),
                    productOutputComments.get(product)
            );

            result.put(product, productCostAndOutput);
        }

        return result;
    }


    /**
     * Возвращает эксплуатационную стоимость продуктов
     * @param date - дата, для который получаем эс-ть.
     * @param departments - точки, для которых получаем эс-ть.
     * @return map - точка->(продукт->его эс-ть); продукты без эс-ти не включаются
     */
    @Op
    @UsesDB
    public static Map<DepartmentEntity, Map<Product, EvaluableDecimalValue>> getOperatingCostsForDateAndDepartments(@Arg("date") @NotNull Date date,
                                                                                                                   @Arg("departments") @NotNull Collection<DepartmentEntity> departments) {
        Map<DepartmentEntity, Map<Product, EvaluableDecimalValue>> result = Maps.newHashMap();

        for (DepartmentEntity department : departments) {
            Map<Product, EvaluableDecimalValue> departmentCosts = StoreService.getProductCostPricesByDate(date, department, null, true).entrySet().stream()
                    .filter(pair -> pair.getValue().getOperatingCost() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getOperatingCost()));

            result.put(department, departmentCosts);
        }

        return result;
    }


    /**
     * Returns a lazy filtered view over copies of non-deleted sections whose default store equals
     * the given store.
     */
    private static Iterable<RestaurantSection> getAllSectionsWithDefaultStoreCopy(Store store) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final List<RestaurantSection> allNotDeletedSections = entityManager.getAllNotDeletedCopy(RestaurantSection.class);
        return Iterables.filter(
                allNotDeletedSections, Predicates.compose(Predicates.equalTo(store), RestaurantSection.FUNCTION_DEFAULT_STORE));
    }

    /**
     * Сохраняет склад, предварительно проверив уникальность кода и корректность GLN
     */
    public static Store saveOrUpdateStore(@Arg("store") final ByValue<Store> store) {
        final Store storeToSave = store.value();

        filterStringValues(store.value());

        RestoAssert.assertNoDuplicates(storeToSave.getResponsibleUsers());
        RestoAssert.assertNoDuplicates(storeToSave.getResponsibleRoles());

        final LoadedAccountsStoresDao storesDao = RestoServiceLocator.get(LoadedAccountsStoresDao.class);

        final String code = storeToSave.getCode();
        // Code uniqueness is checked only for non-blank codes. Several stores with the code always
        // fail. A single match fails unless it is the store being saved. Example: saving store Y
        // with a code already used by X fails, while re-saving X passes.
        if (StringUtils.hasText(code)) {
            Set<Store> storesByCode = storesDao.getStoresByCode(code);
            if (!CollectionUtils.isEmpty(storesByCode)) {
                if (storesByCode.size() != 1) {
                    throw DisplayableException.error(RestoServerErrors.STORE_CODE_NOT_UNIQUE, code);
                }
                Store firstStore = storesByCode.iterator().next();
                if (!firstStore.getId().equals(storeToSave.getId())) {
                    throw DisplayableException.error(RestoServerErrors.STORE_CODE_NOT_UNIQUE, code);
                }
            }
        }

        if ((storeToSave.getGln() != null) && !GlnHelper.isGlnValid(storeToSave.getGln())) {
            throw DisplayableException.error(RestoServerErrors.BadGlnFormat, storeToSave.getName(), storeToSave.getGln());
        }

        final Store attachedStore = EntityUtil.saveOrUpdateEntity(store);
        // The supplier is updated from the saved, attached store, so its name follows the saved
        // department-qualified name.
        if (EditionManager.INSTANCE.current().isChain() && attachedStore.getRepresentativeSupplier() != null) {
            updateInternalSupplierForStore(attachedStore);
        }

        BackEvents.fireStoreUpdated(attachedStore);
        return attachedStore;
    }

    @Op
    public static StoreInfo saveOrUpdateStoreInfo(@Arg("storeInfo") @NotNull final StoreInfo storeInfo) {
        updateStore(storeInfo);
        return storeInfo;
    }

    @Op
    public static void deleteStore(@Arg("store") final Store store) {
        changeDeletedFlag(store, true);
    }

    @Op
    public static void undeleteStore(@Arg("store") final Store store) {
        changeDeletedFlag(store, false);
    }

    /**
     * Deleting requires an empty store first. In the chain edition, sections using the store as
     * default follow its deleted flag, but the system supplier is deactivated only on delete, not
     * restored on undelete. The store flag is set and the event fired last.
     */
    private static void changeDeletedFlag(final Store store, boolean deleted) {
        if (deleted) {
            assertStoreIsEmpty(store);
        }
        if (EditionManager.INSTANCE.current().isChain()) {
            for (RestaurantSection section : getAllSectionsWithDefaultStoreCopy(store)) {
                section.setDeleted(deleted);
            }
            if (deleted && store.getRepresentativeSupplier() != null) {
                updateInternalSupplierForStore(store, false);
            }
        }
        store.setDeleted(deleted);
        BackEvents.fireStoreDeleted(store, deleted);
    }

    /**
     * Throws a displayable error when the store still holds goods or has movements from today on.
     * The message lists non-zero balances at the start of the operating day, then future documents
     * with their transaction counts, then future transactions that have no document.
     */
    private static void assertStoreIsEmpty(final Store store) {
        final Date today = DateUtils.toStartOfTheDay(TerminalSessionImpl.getOpDate());

        // получаем информацию о текущих остатках на складе по всем позициям
        final StoreBalance balanceForNow = getStoreBalance(today, store);

        // Products from both the amount and sum keys are merged and sorted by name, so the listing
        // order is stable and a product with only a sum still shows.
        final Set<Product> productsNowSorted = new TreeSet<>(Named.ORDERING_BY_NAME);
        productsNowSorted.addAll(balanceForNow.getAmounts().keySet());
        productsNowSorted.addAll(balanceForNow.getSums().keySet());

        int linesCount = 0;
        final List<String> messageNowItems = new ArrayList<>();
        for (final Product product : productsNowSorted) {
            // A line is added when either amount or sum is non-zero; a product with zero amount
            // but leftover sum still blocks deletion.
            if (!DecimalUtils.isZero(balanceForNow.getAmount(product))
                    || !DecimalUtils.isZero(balanceForNow.getSum(product))) {
                messageNowItems.add(LocalizationUtil.getMessage(
                        RestoServerErrors.Unable_to_delete_not_empty_store_item,
                        DateUtils.DATE_FORMAT.format(today),
                        product.getName(),
                        product.getNum(),
                        balanceForNow.getSum(product),
                        balanceForNow.getAmount(product)));
                if (++linesCount > MAX_ITEMS_SHOW) {
                    break;
                }
            }
        }

        // получаем информацию о тех документах и транзакциях, которые стоят на дату не раньше текущей
        final Map<Guid, Pair<String, Integer>> messageDocumentItemsCounts = new LinkedHashMap<>();
        final Map<Guid, String> messageTransactionItems = new LinkedHashMap<>();
        final Iterator<? extends TransactionWrapper> transactionWrapperIterator =
                RestoServiceLocator.get(LoadedTransactions.class).selectRange(
                        IntervalCriteria.greaterOrEqualsThan(today), store, TransactionsDao.SortOrder.ASCENDING);
        // The cap shared with the balance lines also stops the scan of future transactions, so a
        // full balance listing leaves no room for document lines.
        while (transactionWrapperIterator.hasNext() && linesCount < MAX_ITEMS_SHOW) {
            final TransactionWrapper transactionWrapper = transactionWrapperIterator.next();
            final Product product = transactionWrapper.getProduct();
            final Guid documentId = transactionWrapper.get().getDocumentId();
            final AbstractDocument<?> document = documentId == null
                    ? null
                    : RestoServiceLocator.get(LoadedDocuments.class).getDocument(AbstractDocument.class, documentId);
            // Transactions with no document id, or whose document is not found, are listed one per
            // transaction id.
            if (document == null) {
                Guid transactionId = transactionWrapper.getId();
                if (!messageTransactionItems.containsKey(transactionId)) {
                    messageTransactionItems.put(transactionId, LocalizationUtil.getMessage(
                            RestoServerErrors.Unable_to_delete_check_documents_in_the_future_transaction_item,
                            DateUtils.DATE_FORMAT.format(transactionWrapper.getDate()), //дата транзакции
                            LocalizationUtil.getEnumName(transactionWrapper.getType()), //тип транзакции
                            transactionWrapper.get().getNum(), //номер транзакции
                            (product == null) ? null : product.getName(), //товар в транзакции
                            (product == null) ? null : product.getNum(), //код товара в транзакции
                            transactionWrapper.getSum(), //сумма транзакции
                            transactionWrapper.getAmount())); //количество товара транзакции
                    ++linesCount;
                }
            } else {
                // The first transaction of a document builds its message and counts one line;
                // later ones only raise its counter and add no lines.
                Pair<String, Integer> pair = messageDocumentItemsCounts.get(document.getId());
                if (pair == null) {
                    String message = LocalizationUtil.getMessage(
                            RestoServerErrors.Unable_to_delete_check_documents_in_the_future_document_item,
                            DateUtils.DATE_FORMAT.format(document.getDateIncoming()), //дата документа
                            LocalizationUtil.getEnumName(document.getType()), //тип документа
                            document.getDocumentNumber(), //номер документа
                            (product == null) ? null : product.getName(), //товар, прикрепленный к этому документу
                            (product == null) ? null : product.getNum(), //код товара, прикрепленного к этому документу
                            transactionWrapper.getSum(), //сумма транзакции, прикрепленной к этому документу
                            transactionWrapper.getAmount());
                    messageDocumentItemsCounts.put(document.getId(), Pair.with(message, 1));
                    ++linesCount;
                } else {
                    // javatuples pairs are immutable; setAt1 returns a new pair that must be put
                    // back into the map.
                    messageDocumentItemsCounts.put(document.getId(), pair.setAt1(pair.getValue1() + 1));
                }
            }
        }
        // Each document message is wrapped together with its transaction count. Example: a
        // document seen on three transactions yields one line carrying its message and 3.
        Collection<String> messageDocumentItems =
                messageDocumentItemsCounts.values().stream().map(p ->
                        LocalizationUtil.getMessage(RestoServerErrors.Unable_to_delete_check_documents_in_the_future_document_item_with_count,
                                p.getValue0(), p.getValue1())).collect(Collectors.toList());

        if (!messageNowItems.isEmpty() || !messageDocumentItems.isEmpty() || !messageTransactionItems.isEmpty()) {
            // The general non-empty header is used only when there are balance lines alone; any
            // future document or transaction switches to the future-documents header.
            final RestoServerErrors headerResId =
                    (messageDocumentItems.isEmpty() && messageTransactionItems.isEmpty())
                            ? RestoServerErrors.Unable_to_delete_not_empty_store
                            : RestoServerErrors.Unable_to_delete_check_documents_in_the_future;

            final RestoException details = RestoException.format(
                    "Cannot delete not empty store %s: at least %d products have non zero balance, at least %d documents and %d transactions are in future",
                    store, messageNowItems.size(), messageDocumentItems.size(), messageTransactionItems.size()
            );
            final String body = Joiner.on("\n").join(messageNowItems) + "\n" + Joiner.on("\n").join(messageDocumentItems) + "\n" + Joiner.on("\n").join(messageTransactionItems.values());

            // The technical details carry the counts, while the displayed body joins the three
            // groups with newlines and the header names the store.
            throw DisplayableException.build(details, false, body, headerResId, store.getName());
        }
    }

    @Op
    @UsesDB
    public static List<PenaltyOrBonusTransaction> getInventoryPenalties(@Arg("inventoryId") final Guid inventoryId) {
        // Any PenaltyOrBonusTransaction with the inventory as its document id is returned.
        return TypedCriteria.forClass(PenaltyOrBonusTransaction.class)
                .add(AccountingTransaction.DOCUMENT_ID.isEqualTo(inventoryId))
                .list();
    }

    /**
     * Проводит распределение недостачи по инвентаризации по указанным пользователям.
     * Ранее наложенные по инвентаризации штрафы удаляются.
     *
     * @param inventoryId ИД инвентаризации
     * @param users       Пользователи и суммы недостачи
     * @param comment     Комментарий к наложенным штрафам.
     */
    @Op
    public static void distributeInventoryShortage(@Arg("inventoryId") final Guid inventoryId,
                                                   @Arg("users") final Map<User, BigDecimal> users, @Arg("comment") final String comment) {
        // getStrict is used, so an unknown inventory id fails before any transaction is deleted.
        final IncomingInventory inventory =
                RestoServiceLocator.get(EntityManager.class).getStrict(IncomingInventory.class, inventoryId);

        // The loop runs over a copy of the document's transactions, so deleting entries does not
        // iterate the DAO's own result.
        Collection<AccountingTransaction> transactions = Lists.newArrayList(
                RestoServiceLocator.get(TransactionsDao.class).getByDocument(inventory)
        );
        for (AccountingTransaction tr : transactions) {
            if (tr instanceof PenaltyOrBonusTransaction) {
                tr.delete();
            }
        }

        PenaltyOrBonusType penaltyType = CafeSetup.getCafe().getInventoryShortagePenaltyType();
        // Each user's shortage is recorded as a negative amount, for example 100 becomes -100.
        // Each user gets an event notification, a saved event, and a saved transaction dated at
        // the inventory and linked to both.
        for (Map.Entry<User, BigDecimal> userSumEntry : users.entrySet()) {
            BigDecimal sum = userSumEntry.getValue();
            User user = userSumEntry.getKey();

            BackEvents.firePenaltyOrBonusAssigned(null, sum.negate(), user, comment, penaltyType);

            PenaltyOrBonusEvent event = new PenaltyOrBonusEvent(inventory.getDateIncoming(), null, sum.negate(), user, comment, penaltyType);
            event.save();

            PenaltyOrBonusTransaction transaction = new PenaltyOrBonusTransaction(inventory.getDateIncoming(),
                    user, sum.negate(), penaltyType, TerminalSessionImpl.getUserSafe(),
                    null, event.getId(), inventory
            );
            transaction.setComment(comment);
            // The penalty is booked to the department of the inventory's store.
            transaction.setDepartment(inventory.getStore().getDepartment());
            transaction.save();
        }
    }

    /**
     * Создает внутреннее перемещение на складе по умолчанию для продуктов,
     * у которых количество за вычетом остатка положительно.
     *
     * @param goodRecords - список продуктов
     * @param department - цех
     * @param defaultStore - склад, для которого создается перемещение
     * @return возвращает мапу накладных по складам
     */
    @Op
    public static Map<Store, InternalTransfer> createInternalTransfersForStores(@Arg("goodRecords") List<GoodRecord> goodRecords,
                                                                         @Arg("department") DepartmentEntity department,
                                                                         @Arg("defaultStore") Store defaultStore) {
        Map<Store, InternalTransfer> result = new HashMap<>();

        Map<InternalTransfer, Integer> numberMap = new HashMap<>();

        for (GoodRecord rec : goodRecords) {
            // A null remainder counts as zero. Example: amount 5, remainder 2 gives a line of 3;
            // amount 2, remainder 3 is skipped.
            final BigDecimal amount = rec.getAmount().subtract(DecimalUtils.guardNulls(rec.getRemainder()));

            if (amount.signum() <= 0) {
                continue;
            }

            InternalTransfer internalTransfer;

            if (result.containsKey(defaultStore)) {
                internalTransfer = result.get(defaultStore);
            } else {
                // The transfer is created lazily on the first qualifying record and numbered right
                // away; numberMap holds the last line number used for it.
                internalTransfer = new InternalTransfer(new Date(), "", defaultStore, defaultStore);
                final DocumentNumberManager numberManager = RestoServiceLocator.get(DocumentNumberManager.class);
                internalTransfer.setDocumentNumber(numberManager.generateNew(internalTransfer));
                result.put(defaultStore, internalTransfer);
                numberMap.put(internalTransfer, 0);
            }

            // Line numbers start at 1 and grow by one for each item added to the transfer.
            Integer num = numberMap.get(internalTransfer) + 1;
            numberMap.put(internalTransfer, num);

            final InternalTransferItem item = new InternalTransferItem(
                    internalTransfer,
                    num,
                    rec.getProduct(),
                    amount,
                    rec.getProduct().getMainUnit()
            );

            internalTransfer.getModifiableItems().add(item);
        }
        return result;
    }

    /**
     * Saves the store through saveOrUpdateStore and applies the requested deleted flag. In the
     * chain edition it also creates or updates the system supplier used for internal transfers.
     */
    @Transactional
    public static void updateStore(@NotNull final StoreInfo storeInfo) {
        // A GLN on the info object is copied into the store value before saving, so it goes
        // through the same validation.
        if (storeInfo.getGln() != null) {
            storeInfo.getStore().value().setGln(storeInfo.getGln());
        }
        final Store store = saveOrUpdateStore(storeInfo.getStore());
        final boolean deleted = storeInfo.getStore().value().isDeleted();
        // The emptiness and cooking-place checks run only when the request marks the store deleted
        // and the saved store is not yet deleted.
        if (deleted && !store.isDeleted()) { // склад перешел в статус deleted
            assertStoreIsEmpty(store);
            assertStoreIsNotUsedInCafeSettings(store);
        }
        store.setDeleted(deleted);

        if (ServerInstance.isChain()) {
            // A supplier should be active only for a live store used for internal transfers. An
            // existing supplier is updated to match, and a missing one is created only when it
            // should be active.
            boolean shouldHasActiveSupplier = !store.isDeleted() && storeInfo.isUseForInternalTransfers();

            if (store.getRepresentativeSupplier() != null) {
                updateInternalSupplierForStore(store, shouldHasActiveSupplier);
            } else if (shouldHasActiveSupplier) {
                createInternalSupplierForStore(store);
            }
        }
    }

    /**
     * Blocks deletion while any non-deleted section or group names the store as the default store
     * of a cooking place. The cooking place map and overrides are checked, and the first match
     * raises an error naming it.
     */
    private static void assertStoreIsNotUsedInCafeSettings(Store store) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final List<RestaurantSection> sections = em.getAllNotDeletedCopy(RestaurantSection.class);
        for (RestaurantSection section : sections) {
            if (isStoreUsedInCookingPlaceSettings(store, section.getCookingPlaceMap().values())) {
                throw DisplayableException.error(RestoServerErrors.StoreIsUsedForRestaurantSectionCookingPlace,
                        store.getName(),
                        section.getName());
            }
            if (isStoreUsedInCookingPlaceSettings(store, section.getCookingPlaceOverride().values())) {
                throw DisplayableException.error(RestoServerErrors.StoreIsUsedForRestaurantSectionCookingPlace,
                        store.getName(),
                        section.getName());
            }
        }

        final List<Group> groups = em.getAllNotDeletedCopy(Group.class);
        for (Group group : groups) {
            if (isStoreUsedInCookingPlaceSettings(store, group.getDefaultCookingPlaceMap().values())) {
                throw DisplayableException.error(RestoServerErrors.StoreIsUsedForGroupCookingPlace,
                        store.getName(),
                        group.getName());
            }
            if (isStoreUsedInCookingPlaceSettings(store, group.getCookingPlaceOverride().values())) {
                throw DisplayableException.error(RestoServerErrors.StoreIsUsedForGroupCookingPlace,
                        store.getName(),
                        group.getName());
            }
        }
    }

    /**
     * Null cooking places and cooking places without a default store are skipped; the first
     * cooking place whose default store equals the store returns true.
     */
    private static boolean isStoreUsedInCookingPlaceSettings(Store store,
                                                             Collection<CookingPlaceTypeSettings> settingsCollection) {
        for (CookingPlaceTypeSettings settings : settingsCollection) {
            for (RestaurantSection cookingPlace : settings.getAllCookingPlaces()) {
                if (cookingPlace != null &&
                        cookingPlace.getDefaultStore() != null &&
                        cookingPlace.getDefaultStore().equals(store)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only in the chain edition and only for a non-deleted store. Creates a system supplier named
     * after the store's department-qualified name, marked as representing the store and using the
     * price list, saves it, and links it to the store.
     */
    public static void createInternalSupplierForStore(
            @NotNull final Store store) {
        if (!ServerInstance.isChain()) {
            throw RestoException.format("System supplier for store can be created only in Chain: %s", store);
        }
        if (store.isDeleted()) {
            throw RestoException.format("Cannot create system supplier for deleted store: %s", store);
        }
        User supplier = new User(Guid.next(), store.getDepartmentQualifiedName());
        supplier.setSupplier(true);
        supplier.setSystem(true);
        supplier.setRepresentsStore(true);
        supplier.setUsePriceList(true);
        supplier.setSupplierType(SupplierType.SUPPLIER);

        store.setRepresentativeSupplier(EntityUtil.saveEntity(new ByValue<>(supplier)));
    }

    public static void updateInternalSupplierForStore(
            @NotNull final Store store,
            boolean useForInternalTransfers) {
        if (!ServerInstance.isChain()) {
            throw RestoException.format("System supplier for store \"%s\" can be updated only in Chain.", store);
        }
        final User representativeSupplier = store.getRepresentativeSupplier();
        if (representativeSupplier == null) {
            throw RestoException.format("System supplier for store \"%s\" is not specified.", store);
        }

        String fullStoreName = store.getDepartmentQualifiedName();
        // The name is rewritten only when it differs from the store's department-qualified name.
        if (!fullStoreName.equals(representativeSupplier.getName())) {
            representativeSupplier.setNameLocal(fullStoreName);
        }

        // The supplier is deleted when the store is deleted or not used for internal transfers,
        // and restored otherwise; the flag is written only when it changes.
        final boolean shouldDeleteSupplier = store.isDeleted() || !useForInternalTransfers;
        if (representativeSupplier.isDeleted() != shouldDeleteSupplier) {
            representativeSupplier.setDeleted(shouldDeleteSupplier);
        }
    }

    /**
     * Обновляет системного поставщика склада с учетом признака использования склада
     * для внутренних перемещений.
     */
    public static void updateInternalSupplierForStore(
            @NotNull final Store store) {
        updateInternalSupplierForStore(store, store.isUsedForInternalTransfers());
    }

    /**
     * Refuses the change when IncomesDao reports the department's accounting method as not
     * changeable; otherwise it switches and recomputes.
     */
    public static void setAccountingMethod(DepartmentEntity department, final AccountingMethod method) {
        IncomesDao incomesDao = RestoServiceLocator.get(IncomesDao.class);
        if (!incomesDao.isAccountingMethodChangeable(department)) {
            throw DisplayableException.error(
                    RestoServerErrors.Accounting_method_cant_be_changed_for_department,
                    department.getName()
            );
        }

        setAccountingMethodAndRecompute(department, method);
    }

    /**
     * Sets the method and, inside one store session, reports a balance change from the period
     * start for every store of the department and every product. Example: 3 stores and 200
     * products make 600 notifications.
     */
    public static void setAccountingMethodAndRecompute(DepartmentEntity department, final AccountingMethod method) {
        LOG.info("Recomputing all stores for " + department + " using method " + method);
        department.setAccountingMethod(method);
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        StoreSessionTemplate.create().exec(() -> {
            for (Store store : CorporationService.getStores(department)) {
                for (Product product : entityManager.getAll(Product.class)) {
                    // Для выполнения в рамках сессии
                    RestoServiceLocator.get(StoreSessionAccessor.class).get()
                            .onBalanceChanged(entityManager.getPeriodStartDate(), store, product);
                }
            }
        });
    }

    @Op
    @IgnoreUsageCheck("Reserved fof RMS-24263")
    public static void deleteCertificate(@Arg("certificate") final Certificate certificate,
                                         @Arg("delete") final boolean delete) {
        // Sets the deleted flag to the given value, so the same call both deletes and restores.
        certificate.setDeleted(delete);
    }

    @Op
    @IgnoreUsageCheck("Reserved fof RMS-24263")
    public static void createOrUpdateCertificate(@Arg("certificate") final ByValue<Certificate> certificate) {
        // A null argument is ignored; otherwise the certificate is saved or updated.
        if (certificate != null) {
            EntityUtil.saveOrUpdateEntity(certificate);
        }
    }

    /**
     * StringUtils.isEmpty treats null and zero-length strings alike; such a GLN is stored as null,
     * so the GLN check in saveOrUpdateStore is skipped.
     */
    private static void filterStringValues(@NotNull final Store store) {
        if (StringUtils.isEmpty(store.getGln())) {
            store.setGln(null);
        }
    }
}
