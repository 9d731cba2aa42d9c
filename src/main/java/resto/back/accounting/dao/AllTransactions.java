/*
 * Answers transaction-range queries and cumulative totals over the whole accounting history by
 * splitting each request at the start of the current period. Dates inside the period are served by
 * the periodTransactions delegate, run through RestoExecutor.execNow. Dates before it go to the
 * database: a plain DbTransactionsDao for ranges, and AccountingBalanceSelector for totals. Every
 * public query only builds a selector lambda, plus an aggregation strategy and transaction
 * specification for totals, and hands off to one of two private routines. Each database branch
 * first calls executor.assertNotInsideContext().
 */
package resto.back.accounting.dao;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransactionSpecification;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.aggregation.TransactionAggregationStrategy;
import resto.back.reports.AccountCounteragentPair;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoContexts;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateUtil;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.collect.AmountMap;

/**
 * Combines the current-period delegate with database access; deleteStoreCostCorrections is the one
 * override that refuses to work.
 */
@ServiceContext(RestoContexts.NOT_AEM)
public class AllTransactions extends DbTransactionsDao implements TransactionsDao {
    /**
     * Source for dates inside the current period; every lambda and the inner selector class read
     * from it, never from the database.
     */
    private TransactionsDao periodTransactions;
    /**
     * A separate plain DbTransactionsDao rather than this object, because this class overrides
     * selectRange: passing this to a selector would re-enter selectTransactionWrappers instead of
     * querying the database directly.
     */
    private DbTransactionsDao dbTransactionsDao;

    /**
     * Both arguments are required; the same EntityManager backs the inherited DAO, the internal
     * dbTransactionsDao and the period boundary checks in the private helpers.
     */
    public AllTransactions(@NotNull TransactionsDao periodTransactions, @NotNull EntityManager entityManager) {
        super(entityManager);
        this.periodTransactions = periodTransactions;
        this.dbTransactionsDao = new DbTransactionsDao(entityManager);
    }

    /**
     * Each selectRange overload wraps its filter in a lambda that calls the same overload on
     * whichever DAO the splitter supplies, so one filter serves both halves of the interval.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, final Account account,
            final SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval,
                (dao, dateCriteria) -> dao.selectRange(dateCriteria, account, sortOrder), sortOrder);
    }

    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, final User user, final SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval,
                (dao, dateCriteria) -> dao.selectRange(dateCriteria, user, sortOrder), sortOrder);
    }

    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, final Store store,
            final Product product, final SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval,
                (dao, dateCriteria) -> dao.selectRange(dateCriteria, store, product, sortOrder), sortOrder);
    }

    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, final Collection<Store> stores,
            final Collection<Product> products, final SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval,
                (dao, dateCriteria) -> dao.selectRange(dateCriteria, stores, products, sortOrder), sortOrder);
    }

    /**
     * This combined view does not support the deletion; callers must use a DAO that owns the data.
     */
    @Override
    public void deleteStoreCostCorrections(IntervalCriteria<Date> dateInterval, StoreProductPair storeProduct) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Account account, User user,
            SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval,
                (dao, dateCriteria) -> dao.selectRange(dateCriteria, account, user, sortOrder), sortOrder);
    }

    @Override
    public Iterator<TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Collection<Account> accounts,
            SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval,
                (dao, dateCriteria) -> dao.selectRange(dateCriteria, accounts, sortOrder), sortOrder);
    }

    /**
     * The lambda parameter is named period but is just the sub-interval chosen by
     * selectTransactionWrappers, either the in-period part or the earlier part.
     */
    @Override
    public Iterator<TransactionWrapper> selectRangeByAccountsAndCounteragent(@NotNull IntervalCriteria<Date> dateInterval,
                                                                             @NotNull Collection<Account> accounts,
                                                                             @NotNull User counterAgent,
                                                                             @NotNull SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval,
                (dao, period) -> dao.selectRangeByAccountsAndCounteragent(period,accounts,counterAgent,sortOrder),
                sortOrder);
    }

    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Product product,
            SortOrder sortOrder) {
        return selectTransactionWrappers(dateInterval,
                (dao, dateCriteria) -> dao.selectRange(dateCriteria, product, sortOrder), sortOrder);
    }

    /**
     * Each total overload pairs three pieces: a SUM or AMOUNT aggregation strategy, a
     * specification restricting database rows for dates before the period, and a lambda asking
     * periodTransactions for the same total at an in-period date.
     */
    @Override
    public BigDecimal getTotalSum(Date dateAt, User user) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_TOTAL,
                getUserTransactionSpecification(user), dateInPeriod -> periodTransactions.getTotalSum(dateInPeriod, user));
    }

    @Override
    public BigDecimal getTotalSum(Date dateAt, Account account) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_TOTAL,
                getAccountTransactionSpecification(account), dateInPeriod -> periodTransactions.getTotalSum(dateInPeriod, account));
    }

    /**
     * The specification is written inline: it ANDs an account match with a counteragent match and
     * ignores the product and from-flag properties it is given.
     */
    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, User user) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_TOTAL,
                (accountProperty, counteragentProperty, productProperty, fromFlag) ->
                        HibernateUtil.and(accountProperty.isEqualTo(account), counteragentProperty.isEqualTo(user)),
                dateInPeriod -> periodTransactions.getTotalSum(dateInPeriod, account, user));
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, Collection<DepartmentEntity> departments) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_TOTAL,
                getAccountDepartmentTransactionSpecification(account, departments),
                dateInPeriod -> periodTransactions.getTotalSum(dateInPeriod, account, departments));
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, Collection<DepartmentEntity> departments, User user) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_TOTAL,
                getAccountDepartmentUserTransactionSpecification(account, departments, user),
                dateInPeriod -> periodTransactions.getTotalSum(dateInPeriod, account, departments, user));
    }

    /**
     * A single department is wrapped in a one-element set so it follows exactly the same path as
     * the collection overload.
     */
    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, DepartmentEntity department) {
        return getTotalSum(dateAt, account, Collections.singleton(department));
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, DepartmentEntity department, User user) {
        return getTotalSum(dateAt, account, Collections.singleton(department), user);
    }

    /**
     * AMOUNT_TOTAL aggregates quantities, whereas the getTotalSum overload for store and product
     * below uses SUM_TOTAL over the same specification.
     */
    @Override
    public BigDecimal getTotalAmount(Date dateAt, Store store, Product product) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_TOTAL,
                getAccountProductTransactionSpecification(store, product),
                dateInPeriod -> periodTransactions.getTotalAmount(dateInPeriod, store, product));
    }

    @Override
    public BigDecimal getTotalSum(Date dateAt, Store store, Product product) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_TOTAL,
                getAccountProductTransactionSpecification(store, product),
                dateInPeriod -> periodTransactions.getTotalSum(dateInPeriod, store, product));
    }

    /**
     * Grouped variants return an AmountMap keyed by the grouping entity chosen by the strategy,
     * here Store; the period delegate must return the same key type.
     */
    @Override
    public AmountMap<Store, BigDecimal> getTotalGroupedAmount(Date dateAt, Product product) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_BY_STORE,
                getStoreProductTransactionSpecification(product),
                dateInPeriod -> periodTransactions.getTotalGroupedAmount(dateInPeriod, product));
    }

    @Override
    public AmountMap<Store, BigDecimal> getTotalGroupedSum(Date dateAt, Product product) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_STORE,
                getStoreProductTransactionSpecification(product),
                dateInPeriod -> periodTransactions.getTotalGroupedSum(dateInPeriod, product));
    }

    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateAt, Store store) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_BY_PRODUCT,
                getAccountTransactionSpecification(store),
                dateInPeriod -> periodTransactions.getTotalGroupedAmount(dateInPeriod, store));
    }

    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateAt, Store store) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_PRODUCT,
                getAccountTransactionSpecification(store),
                dateInPeriod -> periodTransactions.getTotalGroupedByProductSum(dateInPeriod, store));
    }

    /**
     * The method reference works because the delegate's one-argument overload has the
     * CachedSumSelector shape, taking a Date and returning the result.
     */
    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateAt) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_BY_PRODUCT,
                getIsStoreTransactionSpecification(),
                periodTransactions::getTotalGroupedAmount);
    }

    /**
     * Equivalent to the department variant with null departments, which yields a null
     * specification.
     */
    @Override
    public AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSum(Date dateAt) {
        return getTotalGroupedDetailedSumByDepartments(dateAt, null);
    }

    /**
     * Passes a null specification, which the private getTotalSum accepts and forwards unchanged to
     * AccountingBalanceSelector.
     */
    @Override
    public AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(Date dateAt) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_DEPARTMENT_ACCOUNT_USER,
                null, periodTransactions::getTotalAccountDepartmentCounteragentSum);
    }

    @Override
    public AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(@NotNull Date dateAt,
                                                                                                            @Nullable Collection<Account> accounts,
                                                                                                            @Nullable Collection<DepartmentEntity> departments,
                                                                                                            @Nullable Collection<User> counteragents) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_DEPARTMENT_ACCOUNT_USER,
                getAccountsDepartmentsUsersTransactionSpecification(accounts, departments, counteragents),
                (dateAt1) -> periodTransactions.getTotalAccountDepartmentCounteragentSum(dateAt1, accounts, departments, counteragents));
    }

    /**
     * The department specification is only built when departments is non-null; otherwise null is
     * passed, matching getTotalGroupedDetailedSum.
     */
    @Override
    public AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSumByDepartments(@NotNull Date dateAt, @Nullable Collection<DepartmentEntity> departments) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_ACCOUNT_USER,
                departments != null ? getDepartmentTransactionSpecification(departments) : null,
                dateInPeriod -> periodTransactions.getTotalGroupedDetailedSumByDepartments(dateInPeriod, departments));
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmount(Date dateAt) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_BY_STORE_PRODUCT,
                getIsStoreTransactionSpecification(),
                periodTransactions::getTotalDetailedAmount);
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountForStores(Date dateAt, Collection<Store> stores) {
        // Uses the named inner selector class instead of a lambda; it behaves the same, forwarding
        // the stores to the period delegate.
        return getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_BY_STORE_PRODUCT,
                getStoreTransactionSpecification(stores),
                new AmountMapCachedSumSelectorWithStores(stores));
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountByStoresProducts(Date dateAt,
            @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
        // isFilterProductsInDB decides whether the product list goes into the database
        // specification; when it does not, products are dropped from the specification and applied
        // afterwards in memory.
        boolean filterProductsInDB = isFilterProductsInDB(1, stores, products);
        // The period delegate always receives the full product list; only the specification for
        // the database branch varies with the filter decision.
        AmountMap<StoreProductPair, BigDecimal> res = getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_BY_STORE_PRODUCT,
                getStoresProductsTransactionSpecification(stores, filterProductsInDB ? products : null),
                dateInPeriod -> periodTransactions.getTotalDetailedAmountByStoresProducts(dateInPeriod, stores, products));
        // The in-memory filter is skipped when the specification already restricted products, so
        // filtering never runs twice.
        if (filterProductsInDB) return res;
        return filterProductsInMemory(res, products);
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSum(Date dateAt) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_STORE_PRODUCT,
                getIsStoreTransactionSpecification(),
                periodTransactions::getTotalDetailedSum);
    }

    /**
     * Same split as the amount variant, but aggregating sums per store and product.
     */
    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSumByStoresProducts(Date dateAt,
            @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
        boolean filterProductsInDB = isFilterProductsInDB(1, stores, products);
        AmountMap<StoreProductPair, BigDecimal> res = getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_STORE_PRODUCT,
                getStoresProductsTransactionSpecification(stores, filterProductsInDB ? products : null),
                dateInPeriod -> periodTransactions.getTotalDetailedSumByStoresProducts(dateInPeriod, stores, products));
        if (filterProductsInDB) return res;
        return filterProductsInMemory(res, products);
    }

    /**
     * Same split again, producing a ProductValue per store and product instead of a single
     * BigDecimal.
     */
    @Override
    public AmountMap<StoreProductPair, ProductValue> getTotalGroupedProductValues(Date dateAt,
            @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
        boolean filterProductsInDB = isFilterProductsInDB(1, stores, products);
        AmountMap<StoreProductPair, ProductValue> result = getTotalSum(dateAt,
                TransactionAggregationStrategy.PRODUCT_VALUE_BY_STORE_PRODUCT,
                getStoresProductsTransactionSpecification(stores, filterProductsInDB ? products : null),
                dateInPeriod -> periodTransactions.getTotalGroupedProductValues(dateInPeriod, stores, products));
        if (filterProductsInDB) return result;
        return filterProductsInMemory(result, products);
    }

    @Override
    public AmountMap<User, BigDecimal> getTotalGroupedSum(Date dateAt, Account account) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_USER,
                getAccountTransactionSpecification(account),
                dateInPeriod -> periodTransactions.getTotalGroupedSum(dateInPeriod, account));
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt, User user) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_ACCOUNT,
                getUserTransactionSpecification(user),
                dateInPeriod -> periodTransactions.getTotalGroupedSum(dateInPeriod, user));
    }

    /**
     * No specification is supplied, so the database branch is not restricted before grouping by
     * account.
     */
    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_ACCOUNT,
                null,
                periodTransactions::getTotalGroupedSum);
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt, Collection<Account> accounts) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_ACCOUNT,
                getAccountTransactionSpecification(accounts),
                dateInPeriod -> periodTransactions.getTotalGroupedSum(dateInPeriod, accounts));
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSumForDepartments(@NotNull Date dateAt, @NotNull Collection<DepartmentEntity> departments) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_ACCOUNT,
                getDepartmentTransactionSpecification(departments),
                dateInPeriod -> periodTransactions.getTotalGroupedSumForDepartments(dateInPeriod, departments));
    }

    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateAt) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_PRODUCT,
                getIsStoreTransactionSpecification(),
                periodTransactions::getTotalGroupedByProductSum);
    }

    /**
     * Null specification with per-user grouping; the period delegate's no-filter overload supplies
     * the in-period result.
     */
    @Override
    public AmountMap<User, BigDecimal> getTotalGroupedByUserSum(Date dateAt) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_USER,
                null,
                periodTransactions::getTotalGroupedByUserSum);
    }

    @Override
    public BigDecimal getTotalAmount(Date dateAt, Product product) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_TOTAL,
                getStoreProductTransactionSpecification(product),
                dateInPeriod -> periodTransactions.getTotalAmount(dateInPeriod, product));
    }

    @Override
    public BigDecimal getTotalSum(Date dateAt, Product product) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_TOTAL,
                getStoreProductTransactionSpecification(product),
                dateInPeriod -> periodTransactions.getTotalSum(dateInPeriod, product));
    }

    @NotNull
    private <TResult> TResult getTotalSum(Date dateAt, TransactionAggregationStrategy<TResult> aggregationStrategy,
                                          @Nullable AccountingTransactionSpecification transactionSpecification,
                                          CachedSumSelector<TResult> sumSelector) {
        // Read on every call, so the result follows the entity manager's current boundary rather
        // than a cached value.
        Date periodStartDate = entityManager.getPeriodStartDate();
        // A date equal to the period start is not before it, so it goes to the in-period branch.
        if (dateAt.before(periodStartDate)) {
            // не поздно
            RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
            // Guards the database turnover query; it must not be started from within the
            // executor's context.
            executor.assertNotInsideContext();
            // lessThan makes the turnover exclusive of dateAt itself, so the total describes the
            // state up to that date.
            TResult outsidePeriodData = AccountingBalanceSelector.selectTurnoverTotal(
                    IntervalCriteria.lessThan(dateAt), aggregationStrategy, transactionSpecification);
            // Turns a null from the database aggregation into an immediate failure instead of a
            // null leaking to callers.
            if (outsidePeriodData == null) {
                throw new IllegalStateException("@NotNull method resto/back/accounting/dao/AllTransactions.getTotalSum must not return null");
            }
            return outsidePeriodData;
        }

        // опоздали - позиция где-то в текущем периоде
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        // The delegate is only queried through execNow, and the result comes back as Object, so it
        // is cast to TResult below.
        Object o = executor.execNow(() -> {
                    return sumSelector.getFromCache(dateAt);
                }
        );

        if (o == null) {
            throw new IllegalStateException("@NotNull method resto/back/accounting/dao/AllTransactions.getTotalSum must not return null");
        }
        // Unchecked cast; it holds because each caller pairs its strategy's TResult with a
        // selector returning that same type.
        return (TResult) o;
    }

    /**
     * Splits dateInterval into the part inside the current period and the part before it. The
     * in-period part is fully read into a list inside execNow; the earlier part is read lazily
     * from the database outside it. Example: a query for days 10 to 40 with the period starting on
     * day 31 reads days 31 to 40 from periodTransactions and days 10 to 30 from dbTransactionsDao.
     */
    private Iterator<TransactionWrapper> selectTransactionWrappers(IntervalCriteria<Date> dateInterval,
                                                                   TransactionWrapperSelector selector, SortOrder sortOrder) {
        // An empty interval returns at once, without touching the executor or the database.
        if (IntervalCriteria.isEmpty(dateInterval)) {
            return Collections.emptyIterator();
        }

        // Holds in-period rows so they can be returned after execNow has finished.
        List<TransactionWrapper> fromCache = Lists.newArrayList();
        final RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);

        // The in-period intersection and the earlier-part intersection are both computed inside
        // the same execNow call, using getCurrentPeriod(true) each time.
        IntervalCriteria<Date> outsidePeriod = executor.execNow(() -> {

            IntervalCriteria<Date> insidePeriod = IntervalCriteria.intersection(dateInterval, entityManager.getCurrentPeriod(true));

            if (!IntervalCriteria.isEmpty(insidePeriod)) {
                // Iterators.addAll drains the delegate's iterator here, so every cached read
                // happens inside execNow and none is deferred until the caller iterates.
                Iterator<? extends TransactionWrapper> cacheTransactionsIterator = selector.getTransactions(periodTransactions, insidePeriod);
                Iterators.addAll(fromCache, cacheTransactionsIterator);
            }

            // leftComplement keeps only the part of the request before the current period; that
            // part is what goes to the database.
            return IntervalCriteria.intersection(dateInterval, entityManager.getCurrentPeriod(true).leftComplement());
        });

        // When the whole request lies inside the period, the database is never queried and only
        // the list is returned.
        if (!IntervalCriteria.isEmpty(outsidePeriod)) {
            // Same guard as the total path: the database read must not be started from within the
            // executor's context.
            executor.assertNotInsideContext();
            Iterator<? extends TransactionWrapper> dbTransactions = selector.getTransactions(dbTransactionsDao, outsidePeriod);
            // Older database rows come before period rows when ascending and after them otherwise;
            // this only yields a fully ordered stream if each source is already sorted by
            // sortOrder.
            if (sortOrder == SortOrder.ASCENDING) {
                return Iterators.concat(dbTransactions, fromCache.iterator());
            } else {
                return Iterators.concat(fromCache.iterator(), dbTransactions);
            }
        }

        // Reached when the request lies entirely within the current period, or its earlier part is
        // empty.
        return fromCache.iterator();

    }

    /**
     * Supplies a total for an in-period date; each public total method gives one, and it is
     * invoked only inside execNow.
     */
    private interface CachedSumSelector<TResult> {

        TResult getFromCache(Date dateInPeriod);
    }

    /**
     * Runs one selectRange-style query against whichever DAO and sub-interval the splitter passes,
     * letting one lambda serve both the period delegate and the database DAO.
     */
    private interface TransactionWrapperSelector {
        Iterator<? extends TransactionWrapper> getTransactions(TransactionsDao dao, IntervalCriteria<Date> dateCriteria);
    }

    /**
     * Named CachedSumSelector that keeps the store collection and forwards it to the period
     * delegate's per-store detailed amount query.
     */
    private class AmountMapCachedSumSelectorWithStores implements CachedSumSelector<AmountMap<StoreProductPair, BigDecimal>> {
        private Collection<Store> stores;

        public AmountMapCachedSumSelectorWithStores(Collection<Store> stores) {
            this.stores = stores;
        }

        @Override
        public AmountMap<StoreProductPair, BigDecimal> getFromCache(Date dateInPeriod) {
            return periodTransactions.getTotalDetailedAmountForStores(dateInPeriod, stores);
        }
    }
}
