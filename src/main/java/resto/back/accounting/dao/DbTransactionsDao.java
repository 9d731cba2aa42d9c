/*
 * Database-backed DAO for accounting transactions, which answers three kinds of request. Range
 * selections build a Hibernate criterion for a date interval and filter, load the matching
 * transactions, and turn each one into a wrapper for every side (part) that passes an in-memory
 * predicate; mergeAndSort then orders the wrappers. Balance and turnover totals hand an
 * aggregation strategy and a specification lambda to
 * AccountingBalanceSelector.selectTurnoverTotal; the lambda receives one side's account,
 * counteragent and product properties and returns a Criterion. The remaining lookups fetch
 * transactions by document, session, order, event or schedule ids, and two bulk deletes remove
 * corrections. The range selections and totals call RestoExecutor.assertNotInsideContext before
 * querying.
 */
package resto.back.accounting.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.AccountingTransactionSpecification;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.TransactionWrapperImpl;
import resto.back.accounting.aggregation.CustomGroupedTransactionAggregationStrategy;
import resto.back.accounting.aggregation.GroupField;
import resto.back.accounting.aggregation.GroupKey;
import resto.back.accounting.aggregation.TransactionAggregationStrategy;
import resto.back.accounting.aggregation.ValueField;
import resto.back.documents.DocumentTransactionsInfo;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.payments.schedule.AbstractScheduledPayment;
import resto.back.payments.schedule.ScheduledPaymentTransaction;
import resto.back.reports.AccountCounteragentPair;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.ProductInventoryCorrection;
import resto.back.store.ProductInventoryEvent;
import resto.back.store.ProductWriteoffEvent;
import resto.back.store.ProductWriteoffTransaction;
import resto.back.store.Store;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.QueryBuilder;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyInCriteriaEntity;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.db.hibernate.RestrictionUtils;
import resto.db.hibernate.TypedCriteria;
import resto.event.RestoEvent;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.replication.Replicatable;
import resto.utils.collect.AmountMap;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

import static resto.back.accounting.AccountingTransaction.FROM;
import static resto.back.accounting.AccountingTransaction.TO;
import static resto.db.hibernate.HibernateUtil.and;
import static resto.db.hibernate.HibernateUtil.or;
import static resto.db.hibernate.PropertyUtil.split1;
import static resto.utils.DecimalUtils.guardNulls;
import static resto.utils.collect.CollectionsUtil.tryGetSize;

public class DbTransactionsDao extends AbstractTransactionsDao {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Department condition shared by the department specifications. It is one fixed property
     * rather than one of the per-side properties handed to a specification, so the department
     * condition comes out the same whichever side the specification is built for.
     */
    private static final PropertyInCriteriaEntity<DepartmentEntity> AT_DEPARTMENT = PropertyInCriteriaEntity.forAccountingTransactionSpecification(AccountingTransaction.DEPARTMENT);

    /**
     * When true, selectTransactionWrappers walks the query result through typedCriteria.iterator()
     * instead of first loading it with list(); it is fixed at construction.
     */
    protected final boolean lazy;

    /**
     * The lazy counterpart returned by getLazyDao; a lazy instance points to itself.
     */
    private DbTransactionsDao lazyDao;

    /**
     * Public entry point; it always yields the non-lazy DAO, which creates its lazy twin in the
     * private constructor below.
     */
    public DbTransactionsDao(EntityManager entityManager) {
        this(entityManager, false);
    }

    /**
     * The lazy instance refers to itself instead of building another DAO, which stops the chain
     * after one level; if it built a new instance as well, every construction would recurse
     * without end.
     */
    private DbTransactionsDao(EntityManager entityManager, boolean lazy) {
        super(entityManager);
        this.lazy = lazy;
        this.lazyDao = lazy ? this : new DbTransactionsDao(entityManager, true);
    }

    /**
     * The query matches a transaction if either side has the account, and the predicate then keeps
     * only the matching sides. A transaction whose two sides both use the account therefore yields
     * two wrappers, while a transfer to another account yields one.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> intervalCriteria, Account account, SortOrder sortOrder) {
        return selectTransactionWrappers(
                intervalCriteria,
                or(FROM.getAccount().isEqualTo(account), TO.getAccount().isEqualTo(account)),
                new TransactionWrapperSelectCriteria() {
                    @Override
                    public boolean isSatisifiedBy(AccountingTransactionPart part) {
                        return account.equals(part.getAccount());
                    }
                },
                sortOrder
        );
    }

    /**
     * Same two-stage filter as the single-account overload, using isIn in the query and contains
     * in memory. A transaction moving value between two accounts of the collection yields a
     * wrapper for each side.
     */
    @Override
    public Iterator<TransactionWrapper> selectRange(IntervalCriteria<Date> intervalCriteria, Collection<Account> accounts, SortOrder sortOrder) {
        return selectTransactionWrappers(
                intervalCriteria,
                or(FROM.getAccount().isIn(accounts), TO.getAccount().isIn(accounts)),
                part -> accounts.contains(part.getAccount()),
                sortOrder
        );
    }

    /**
     * The counteragent narrows the query, but the in-memory predicate checks only the account. A
     * side whose account is in the collection is therefore kept whenever the transaction as a
     * whole passed the query condition.
     */
    @Override
    public Iterator<TransactionWrapper> selectRangeByAccountsAndCounteragent(
            @NotNull IntervalCriteria<Date> intervalCriteria,
            @NotNull Collection<Account> accounts,
            @NotNull User counterAgent,
            @NotNull SortOrder sortOrder) {

        return selectTransactionWrappers(
                intervalCriteria,
                createAccountsAndCounteragentCriterion(accounts, counterAgent),
                part -> accounts.contains(part.getAccount()),
                sortOrder
        );
    }

    /**
     * Builds the condition "either side has one of the accounts", ANDed with "either side has the
     * counteragent" when counterAgent is non-null. With a null counteragent only the account
     * condition is returned. The two conditions are independent, so they may be met by different
     * sides.
     */
    private Criterion createAccountsAndCounteragentCriterion(Collection<Account> accounts,
            User counterAgent) {
        Criterion accCriteria = or(FROM.getAccount().isIn(accounts), TO.getAccount().isIn(accounts));
        if (counterAgent != null) {
            Criterion counterAgentCriteria = or(FROM.getCounteragent().isEqualTo(counterAgent),
                    TO.getCounteragent().isEqualTo(counterAgent));
            return and(accCriteria, counterAgentCriteria);
        }
        return accCriteria;
    }

    /**
     * Selects every side whose counteragent equals the user, over all accounts. The query keeps
     * transactions where either side has the user, and the predicate drops the other side unless
     * it has the same counteragent.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> intervalCriteria, User user, SortOrder sortOrder) {
        return selectTransactionWrappers(
                intervalCriteria,
                or(FROM.getCounteragent().isEqualTo(user), TO.getCounteragent().isEqualTo(user)),
                new TransactionWrapperSelectCriteria() {
                    @Override
                    public boolean isSatisifiedBy(AccountingTransactionPart part) {
                        return user.equals(part.getCounteragent());
                    }
                },
                sortOrder
        );
    }

    /**
     * buildTransactionsCriterionFor(store, product) demands the store and the product on the same
     * side, and the predicate repeats that check per side. A transaction with the store on one
     * side and the product only on the other is not matched.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> intervalCriteria, Store store, Product product, final SortOrder sortOrder) {
        return selectTransactionWrappers(
                intervalCriteria,
                buildTransactionsCriterionFor(store, product),
                part -> store.equals(part.getAccount()) && product.equals(part.getProduct()),
                sortOrder
        );
    }

    /**
     * The query may leave out the product filter when the collections are too large for the SQL
     * parameter limit (see buildTransactionsCriterionFor for collections). The predicate always
     * checks the store and the product, so the result is the same either way; only the number of
     * rows loaded differs.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(final IntervalCriteria<Date> intervalCriteria, final Collection<Store> stores, final Collection<Product> products, SortOrder sortOrder) {
        return selectTransactionWrappers(
                intervalCriteria,
                buildTransactionsCriterionFor(stores, products),
                part -> {
                    // A side whose account is not a Store is rejected before the cast, so
                    // stores.contains never receives a cast of a non-store account.
                    Account account = part.getAccount();
                    return account instanceof Store &&
                            stores.contains(Store.class.cast(account)) &&
                            products.contains(part.getProduct());
                },
                sortOrder
        );
    }

    /**
     * Here the modifiable range is no narrower than the plain one: the call goes straight to the
     * selectRange overload that takes a StoreProductPair.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectModifiableRange(IntervalCriteria<Date> intervalCriteria, StoreProductPair storeProductPair, SortOrder sortOrder) {
        return selectRange(intervalCriteria, storeProductPair, sortOrder);
    }

    /**
     * Account and counteragent must both sit on the same side, in the query and in the predicate
     * alike, so a side with the account but another counteragent is never returned.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> intervalCriteria, final Account account, final User user, SortOrder sortOrder) {
        return selectTransactionWrappers(
                intervalCriteria,
                buildTransactionsCriterionFor(user, account),
                new TransactionWrapperSelectCriteria() {
                    @Override
                    public boolean isSatisifiedBy(AccountingTransactionPart part) {
                        return account.equals(part.getAccount()) && user.equals(part.getCounteragent());
                    }
                },
                sortOrder
        );
    }

    /**
     * Same selection as the account-and-user overload, further limited to transactions whose
     * replication revision is strictly greater than afterRevision. With afterRevision 41, a
     * transaction at revision 41 is skipped and one at revision 42 is kept.
     */
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> intervalCriteria, final Account account, final User user, int afterRevision, SortOrder sortOrder) {
        return selectTransactionWrappers(
                intervalCriteria,
                and(
                        buildTransactionsCriterionFor(user, account),
                        Replicatable.REVISION_PROPERTY.greaterThan(afterRevision)
                ),
                new TransactionWrapperSelectCriteria() {
                    @Override
                    public boolean isSatisifiedBy(AccountingTransactionPart part) {
                        return account.equals(part.getAccount()) && user.equals(part.getCounteragent());
                    }
                },
                sortOrder
        );
    }

    /**
     * Matches a transaction only when a single side carries both the account and the employee.
     * Account on FROM with employee on TO does not match.
     */
    public static Criterion buildTransactionsCriterionFor(User employee, Account account) {
        return or(
                and(
                        FROM.getAccount().isEqualTo(account),
                        FROM.getCounteragent().isEqualTo(employee)
                ),
                and(
                        TO.getAccount().isEqualTo(account),
                        TO.getCounteragent().isEqualTo(employee)
                )
        );
    }

    /**
     * Matches only when one side carries both the store and the product; the other side is not
     * considered for either value.
     */
    public static Criterion buildTransactionsCriterionFor(Store store, Product product) {
        return or(
                and(
                        FROM.getAccount().isEqualTo(store),
                        FROM.getProduct().isEqualTo(product)
                ),
                and(
                        TO.getAccount().isEqualTo(store),
                        TO.getProduct().isEqualTo(product)
                )
        );
    }

    /**
     * Scale 2 is passed because each collection appears twice in this criterion, once for FROM and
     * once for TO. With 10 stores, 1000 products and a limit of 2000, 2 * 1010 = 2020 exceeds the
     * limit, so only the store condition goes to the database and the selectRange predicate
     * filters the products.
     */
    protected Criterion buildTransactionsCriterionFor(Collection<Store> stores, Collection<Product> products) {
        if (isFilterProductsInDB(2, stores, products)) {
            return or(
                    and(
                            FROM.getAccount().isIn(stores),
                            PropertyValuesAllowedRaw.ofOptionalProperty(FROM.getProduct()).isIn(products)
                    ),
                    and(
                            TO.getAccount().isIn(stores),
                            PropertyValuesAllowedRaw.ofOptionalProperty(TO.getProduct()).isIn(products)
                    )
            );
        } else {
            // Если не избавляемся от продуктов в базе, то выбираем по остальным атрибутам и
            // фильтруем в памяти.
            return or(
                    FROM.getAccount().isIn(stores),
                    TO.getAccount().isIn(stores)
            );
        }
    }

    /**
     * Unlike the query, which matches the product on any account, the predicate also requires the
     * side's account to be a store. Product movements on non-store accounts are loaded but
     * dropped.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> intervalCriteria, final Product product, SortOrder sortOrder) {
        return selectTransactionWrappers(
                intervalCriteria,
                or(FROM.getProduct().isEqualTo(product), TO.getProduct().isEqualTo(product)),
                part -> product.equals(part.getProduct()) && part.getAccount().isStore(),
                sortOrder
        );
    }

    /**
     * Aggregates a document's transactions in the database. The projection groups by FROM and TO
     * account and product, sums the amounts and money columns, and takes the earliest date. Each
     * result row contributes its FROM side and its TO side to one DocumentTransactionsInfo. The
     * info's date comes from the first row's minimum date only.
     */
    @Override
    public @NotNull DocumentTransactionsInfo getDocumentTransactionsInfo(@NotNull Guid documentId, @NotNull Set<Guid> itemIds) {

        // An empty item set is passed to split1 as null, not as an empty collection.
        Set<Guid> itemIdsNullable = itemIds.isEmpty() ? null : itemIds;

        // split1 invokes the lambda with a part of the item ids. Each part's grouped rows are
        // returned as a list and read below as one resultList.
        List<CriteriaResult> resultList = split1(itemIdsNullable, itemIdsPart -> {
            Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class)
                    .add(AccountingTransaction.DOCUMENT_ID.isEqualTo(documentId))
                    .add(AccountingTransaction.DOCUMENT_ITEM_ID.isIn(itemIdsPart));
            // The projection order defines the row layout; processDocumentTransaction reads the
            // values back through the same typed projections, so the two must stay in step.
            ProjectionBuilder builder = new ProjectionBuilder();

            builder.append(AccountingTransaction.FROM.getAccount().typedGroupValue());
            builder.append(AccountingTransaction.FROM.getProduct().typedGroupValue());
            builder.append(AccountingTransaction.FROM.getAmount().typedSum());
            builder.append(AccountingTransaction.TO.getAccount().typedGroupValue());
            builder.append(AccountingTransaction.TO.getProduct().typedGroupValue());
            builder.append(AccountingTransaction.TO.getAmount().typedSum());
            builder.append(AccountingTransaction.SUM.typedSum());
            builder.append(AccountingTransaction.SUM_NDS.typedSum());
            builder.append(AccountingTransaction.DATE.typedMin());

            return builder.buildAndList(criteria);
        });

        DocumentTransactionsInfo res = null;
        for (CriteriaResult criteriaResult : resultList) {
            // The info object is created lazily from the first row, so its date is that row's
            // minimum date rather than a minimum over all rows.
            if (res == null) {
                Date date = criteriaResult.get(AccountingTransaction.DATE.typedMin());
                // Transactions are expected to always carry a date; a null minimum fails fast with
                // a descriptive NullPointerException instead of building an info with no date.
                if (date == null) {
                    throw new NullPointerException("Date must not be null in transactions");
                }
                res = new DocumentTransactionsInfo(new DateTime(date));
            }
            // guardNulls wraps the possibly null sums before they reach
            // processDocumentTransaction, whose sum parameters are @NotNull.
            BigDecimal sum = guardNulls(criteriaResult.get(AccountingTransaction.SUM.typedSum())).toBigDecimal();
            BigDecimal sumNds = guardNulls(criteriaResult.get(AccountingTransaction.SUM_NDS.typedSum()));

            // Both sides of a row receive the same row-level sum and VAT sum; only the account,
            // product and amount differ per side.
            processDocumentTransaction(res, criteriaResult, sum, sumNds,
                    AccountingTransaction.FROM,
                    AccountingTransaction.PartType.FROM);
            processDocumentTransaction(res, criteriaResult, sum, sumNds,
                    AccountingTransaction.TO,
                    AccountingTransaction.PartType.TO);
        }

        // A document with no matching transactions still gets an empty info object, stamped with
        // the current time.
        if (res == null) {
            return new DocumentTransactionsInfo(new DateTime());
        }
        return res;
    }

    /**
     * Reads one side's grouped account, product and summed amount from the projection row. The
     * amount is passed through guardNulls. These values go, together with the row totals, to the
     * seven-argument processDocumentTransaction.
     */
    private static void processDocumentTransaction(@NotNull DocumentTransactionsInfo data,
                                                   @NotNull CriteriaResult criteriaResult,
                                                   @NotNull BigDecimal sum,
                                                   @NotNull BigDecimal sumNds,
                                                   @NotNull AccountingTransaction.Part part,
                                                   @NotNull AccountingTransaction.PartType partType) {

        Account account = criteriaResult.get(part.getAccount().typedGroupValue());
        Product product = criteriaResult.get(part.getProduct().typedGroupValue());
        BigDecimal amount = guardNulls(criteriaResult.get(part.getAmount().typedSum())).toBigDecimal();

        processDocumentTransaction(data, account, product, amount, sum, sumNds, partType);
    }

    /**
     * Money balance of one account, over every side posted to it strictly before dateAt. The
     * private getTotalSum uses lessThan, so a transaction dated exactly dateAt is not counted.
     */
    @Override
    public BigDecimal getTotalSum(Date dateAt, Account account) {
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.SUM_TOTAL,
                getAccountTransactionSpecification(account));
    }

    /**
     * Money balance of one counteragent across all accounts, strictly before dateAt.
     */
    @Override
    public BigDecimal getTotalSum(Date dateAt, User user) {
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.SUM_TOTAL,
                getUserTransactionSpecification(user));
    }

    /**
     * Account and counteragent are required on the same side, so the lambda builds one AND per
     * side.
     */
    @Override
    public BigDecimal getTotalSum(@NotNull final Date dateAt, @NotNull final Account account, final User user) {
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.SUM_TOTAL,
                (accountProperty, counteragentProperty, productProperty, fromFlag) ->
                        and(accountProperty.isEqualTo(account), counteragentProperty.isEqualTo(user))
        );
    }

    /**
     * Balance of the account for the counteragent, restricted to transactions of the given
     * departments.
     */
    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, Collection<DepartmentEntity> departments, User user) {
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.SUM_TOTAL,
                getAccountDepartmentUserTransactionSpecification(account, departments, user)
        );
    }

    /**
     * Same as the department-and-user variant, without the counteragent condition.
     */
    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, Collection<DepartmentEntity> departments) {
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.SUM_TOTAL,
                getAccountDepartmentTransactionSpecification(account, departments)
        );
    }

    /**
     * Wraps the single department in a singleton collection and delegates to the collection
     * overload.
     */
    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, DepartmentEntity department, User user) {
        return getTotalSum(dateAt, account, Collections.singleton(department), user);
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, DepartmentEntity department) {
        // Single-department form, delegating to the collection overload through a singleton set.
        return getTotalSum(dateAt, account, Collections.singleton(department));
    }

    /**
     * Quantity balance (AMOUNT_TOTAL) of the product in the store, as opposed to
     * getTotalSum(dateAt, store, product), which returns the money value with the same
     * specification.
     */
    @Override
    public BigDecimal getTotalAmount(Date dateAt, Store store, Product product) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("getTotalAmount(%s, %s, %s)", dateAt, store, product));
        }
        BigDecimal sum = getTotalSum(
                dateAt,
                TransactionAggregationStrategy.AMOUNT_TOTAL,
                getAccountProductTransactionSpecification(store, product));

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("return amount = %s", sum));
        }
        return sum;
    }

    /**
     * This database-backed DAO does not provide turnover from a start date, and every call throws.
     */
    @Override
    public @NotNull AmountMap<Product, BigDecimal> getTotalAmountTurnover(@NotNull Date dateFrom, @NotNull Store store, @NotNull Collection<Product> products) {
        throw new UnsupportedOperationException("Method not supported in db-mode");
    }

    /**
     * Same as the product-collection overload: always throws in this DAO.
     */
    @Override
    public @NotNull AmountMap<Product, BigDecimal> getTotalAmountTurnover(@NotNull Date dateFrom, @NotNull Store store) {
        throw new UnsupportedOperationException("Method not supported in db-mode");
    }

    /**
     * Money value of the product in the store strictly before dateAt; the specification matches
     * the store and the product on the same side.
     */
    @Override
    public BigDecimal getTotalSum(Date dateAt, Store store, Product product) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("getTotalSum(%s, %s, %s)", dateAt, store, product));
        }
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.SUM_TOTAL,
                getAccountProductTransactionSpecification(store, product));
    }

    /**
     * Quantity of the product per store. The specification keeps sides whose account is registered
     * as a Store and whose product equals the given one.
     */
    @Override
    public AmountMap<Store, BigDecimal> getTotalGroupedAmount(Date dateAt, Product product) {
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.AMOUNT_BY_STORE,
                getStoreProductTransactionSpecification(product));
    }

    /**
     * Money counterpart of getTotalGroupedAmount(dateAt, product), grouped per store.
     */
    @Override
    public AmountMap<Store, BigDecimal> getTotalGroupedSum(Date dateAt, Product product) {
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.SUM_BY_STORE,
                getStoreProductTransactionSpecification(product));
    }

    /**
     * Quantities per product for one store. The store is matched only as an account here, so the
     * product-not-null condition of the store specifications is not part of this query.
     */
    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateAt, Store store) {
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.AMOUNT_BY_PRODUCT,
                getAccountTransactionSpecification(store));
    }

    /**
     * Money per product for one store, using the same account-only specification as the quantity
     * variant.
     */
    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateAt, Store store) {
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.SUM_BY_PRODUCT,
                getAccountTransactionSpecification(store));
    }

    /**
     * Quantity per product across all accounts identified as stores by the EntityRecord type
     * subquery.
     */
    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateAt) {
        return getTotalSum(dateAt, TransactionAggregationStrategy.AMOUNT_BY_PRODUCT,
                getIsStoreTransactionSpecification());
    }

    /**
     * The null specification puts no condition on the transactions; all money sides are grouped by
     * account and counteragent.
     */
    @Override
    public AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSum(Date dateAt) {
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.SUM_BY_ACCOUNT_USER,
                null
        );
    }

    @Override
    public AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(Date dateAt) {
        // Unfiltered money balance grouped by department, account and counteragent.
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_DEPARTMENT_ACCOUNT_USER, null);
    }

    /**
     * All three collections are nullable and go unchanged into the isIn conditions of
     * getAccountsDepartmentsUsersTransactionSpecification.
     */
    @Override
    public AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(@NotNull Date dateAt,
                                                                                                            @Nullable Collection<Account> accounts,
                                                                                                            @Nullable Collection<DepartmentEntity> departments,
                                                                                                            @Nullable Collection<User> counteragents) {
        return getTotalSum(
                dateAt, TransactionAggregationStrategy.SUM_BY_DEPARTMENT_ACCOUNT_USER,
                getAccountsDepartmentsUsersTransactionSpecification(accounts, departments, counteragents)
        );
    }

    /**
     * A null departments argument falls back to the unfiltered grouping. Any non-null collection,
     * including an empty one, goes through the department specification.
     */
    @Override
    public AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSumByDepartments(@NotNull Date dateAt, @Nullable Collection<DepartmentEntity> departments) {
        return departments == null
                ? getTotalGroupedDetailedSum(dateAt)
                : (getTotalSum(dateAt,
                                TransactionAggregationStrategy.SUM_BY_ACCOUNT_USER,
                                getDepartmentTransactionSpecification(departments)
        ));
    }

    /**
     * Quantity per store-product pair for every store-type account, with products required to be
     * non-null.
     */
    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmount(Date dateAt) {
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.AMOUNT_BY_STORE_PRODUCT,
                getIsStoreTransactionSpecification());
    }

    /**
     * A null or empty store collection is not a restriction here: the specification then keeps
     * every side that has a product.
     */
    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountForStores(Date dateAt, Collection<Store> stores) {
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.AMOUNT_BY_STORE_PRODUCT,
                getStoreTransactionSpecification(stores));
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountByStoresProducts(Date dateAt,
                                                                                          @Nullable Collection<Store> stores,
                                                                                          @Nullable Collection<Product> products) {
        // Scale 1 here, against 2 in the wrapper-selection criterion. With 100 stores, 1500
        // products and a limit of 2000, 1600 fits, and products are filtered in the query. With
        // 600 stores, 2100 does not fit; products are then passed as null and filtered afterwards
        // in memory.
        boolean filterProductsInDB = isFilterProductsInDB(1, stores, products);
        AmountMap<StoreProductPair, BigDecimal> res = getTotalSum(
                dateAt,
                TransactionAggregationStrategy.AMOUNT_BY_STORE_PRODUCT,
                getStoresProductsTransactionSpecification(stores, filterProductsInDB ? products : null));

        // When products went into the query, the result is already exact and is returned as is.
        if (filterProductsInDB) {
            return res;
        }

        return filterProductsInMemory(res, products);
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSum(Date dateAt) {
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.SUM_BY_STORE_PRODUCT,
                getIsStoreTransactionSpecification());
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSumByStoresProducts(Date dateAt,
                                                                                       @Nullable Collection<Store> stores,
                                                                                       @Nullable Collection<Product> products) {
        // Same scheme as getTotalDetailedAmountByStoresProducts, but aggregating money instead of
        // quantities.
        boolean filterProductsInDB = isFilterProductsInDB(1, stores, products);
        AmountMap<StoreProductPair, BigDecimal> res = getTotalSum(
                dateAt,
                TransactionAggregationStrategy.SUM_BY_STORE_PRODUCT,
                getStoresProductsTransactionSpecification(stores, filterProductsInDB ? products : null));

        // When the product filter fitted into the query, no in-memory pass is needed.
        if (filterProductsInDB) {
            return res;
        }

        return filterProductsInMemory(res, products);
    }

    @Override
    public AmountMap<StoreProductPair, ProductValue> getTotalGroupedProductValues(Date dateAt,
                                                                                  @Nullable Collection<Store> stores,
                                                                                  @Nullable Collection<Product> products) {
        // Same parameter-limit decision for the combined product values; the in-memory filter
        // keeps the generic value type.
        boolean filterProductsInDB = isFilterProductsInDB(1, stores, products);
        AmountMap<StoreProductPair, ProductValue> result = getTotalSum(
                dateAt,
                TransactionAggregationStrategy.PRODUCT_VALUE_BY_STORE_PRODUCT,
                getStoresProductsTransactionSpecification(stores, filterProductsInDB ? products : null));

        // When the product filter was applied in SQL, the aggregated map already holds only the
        // requested products.
        if (filterProductsInDB) {
            return result;
        }

        return filterProductsInMemory(result, products);
    }

    /**
     * Money balance of one account split by counteragent.
     */
    @Override
    public AmountMap<User, BigDecimal> getTotalGroupedSum(Date dateAt, Account account) {
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.SUM_BY_USER,
                getAccountTransactionSpecification(account));
    }

    /**
     * Money balance of one counteragent split by account.
     */
    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt, User user) {
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.SUM_BY_ACCOUNT,
                getUserTransactionSpecification(user));
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt) {
        // Unfiltered money balance of every account.
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_ACCOUNT, null);
    }

    /**
     * Money balance restricted to the given accounts, one entry per account.
     */
    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt, Collection<Account> accounts) {
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.SUM_BY_ACCOUNT,
                getAccountTransactionSpecification(accounts));
    }

    /**
     * Turnover between dateFrom and dateTo. The interval is built by betweenIncludingLower, so
     * dateFrom itself is included, unlike the balance methods that stop strictly before a date.
     * Groups and values come from CustomGroupedTransactionAggregationStrategy.
     */
    @Override
    public @NotNull <TValue> AmountMap<GroupKey, TValue> getTurnoverGroupedValue(@NotNull Date dateFrom,
                                                                                 @NotNull Date dateTo,
                                                                                 @NotNull Map<GroupField, Collection<? extends PersistedEntity>> filters,
                                                                                 @NotNull Collection<GroupField> groupFields,
                                                                                 @NotNull ValueField valueField) {
        RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        restoExecutor.assertNotInsideContext();

        return AccountingBalanceSelector.selectTurnoverTotal(
                IntervalCriteria.betweenIncludingLower(dateFrom, dateTo),
                new CustomGroupedTransactionAggregationStrategy<>(valueField, groupFields),
                (accountProperty, counteragentProperty, productProperty, directionFlag) -> {

                    // Each filter entry adds filterField.isIn for the side given by directionFlag.
                    // Entries whose value collection is null are skipped, and an empty filter map
                    // leaves a conjunction with no conditions, which places no restriction.
                    Conjunction conjunction = new Conjunction();
                    for (Map.Entry<GroupField, Collection<? extends PersistedEntity>> entry : filters.entrySet()) {
                        GroupField filterField = entry.getKey();
                        Collection<? extends PersistedEntity> filterValues = entry.getValue();
                        if (filterValues != null) {
                            conjunction.add(
                                    filterField.isIn(directionFlag, filterValues)
                            );
                        }
                    }
                    return conjunction;
                });
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSumForDepartments(@NotNull Date dateAt, @NotNull final Collection<DepartmentEntity> departments) {
        // Money per account, limited to transactions of the given departments.
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.SUM_BY_ACCOUNT,
                getDepartmentTransactionSpecification(departments));
    }

    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateAt) {
        // Money per product over store-type accounts.
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_PRODUCT, getIsStoreTransactionSpecification());
    }

    @Override
    public AmountMap<User, BigDecimal> getTotalGroupedByUserSum(Date dateAt) {
        // Unfiltered money balance grouped by counteragent.
        return getTotalSum(dateAt, TransactionAggregationStrategy.SUM_BY_USER, null);
    }

    @Override
    public TransactionsDao getLazyDao() {
        // For the non-lazy DAO this is the lazy twin built in the constructor; for the lazy one it
        // is the instance itself.
        return this.lazyDao;
    }

    @Override
    public BigDecimal getTotalAmount(Date dateAt, final Product product) {
        // Total quantity of the product over all store-type accounts.
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.AMOUNT_TOTAL,
                getStoreProductTransactionSpecification(product));
    }

    @Override
    public BigDecimal getTotalSum(Date dateAt, final Product product) {
        // Total money value of the product over all store-type accounts.
        return getTotalSum(
                dateAt,
                TransactionAggregationStrategy.SUM_TOTAL,
                getStoreProductTransactionSpecification(product));
    }

    /**
     * Per-side predicate applied in memory after the query; a side for which it returns false
     * yields no wrapper.
     */
    private interface TransactionWrapperSelectCriteria {

        boolean isSatisifiedBy(AccountingTransactionPart part);

    }

    /**
     * Combines the store-type subquery with an exact product match on the same side.
     */
    protected static AccountingTransactionSpecification getStoreProductTransactionSpecification(final Product product) {
        return (accountProperty, counteragentProperty, productProperty, directionFlag) -> {
            Criterion criterion = getIsStoreTransactionSpecification().getCriterion(accountProperty, counteragentProperty, productProperty, directionFlag);
            return and(
                    criterion,
                    productProperty.isEqualTo(product)
            );
        };
    }

    /**
     * Plain account and product equality on one side; unlike the other store specifications, it
     * has no store-type subquery, so any account can be passed.
     */
    protected static AccountingTransactionSpecification getAccountProductTransactionSpecification(final Account store, final Product product) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> and(
                        accountProperty.isEqualTo(store), productProperty.isEqualTo(product)
                );
    }

    protected static AccountingTransactionSpecification getUserTransactionSpecification(final User user) {
        // Only the counteragent is checked; account and product are left free.
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> counteragentProperty.isEqualTo(user);
    }

    /**
     * A side counts as a store side when it has a product and its account id appears among the
     * EntityRecord ids whose TYPE equals Store's simple class name. Store identity is thus taken
     * from that record table through a subquery.
     */
    protected static AccountingTransactionSpecification getIsStoreTransactionSpecification() {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            DetachedCriteria criteria = DetachedCriteria.forClass(EntityRecord.class);
            criteria.add(
                    EntityRecord.TYPE.isEqualTo(Store.class.getSimpleName())
            );
            criteria.setProjection(EntityRecord.ID.value());
            return and(
                    productProperty.isNotNull(),
                    accountProperty.isIn(criteria)
            );
        };
    }

    /**
     * A null or empty store collection adds no account condition. The result then keeps any side
     * with a product, without the store-type subquery, and no empty IN list is produced.
     */
    protected static AccountingTransactionSpecification getStoreTransactionSpecification(final @Nullable Collection<Store> stores) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            Criterion criterion = productProperty.isNotNull();
            if (stores != null && !stores.isEmpty()) {
                criterion = and(
                criterion,
                accountProperty.isIn(stores)
            );
            }
            return criterion;
        };
    }

    protected static AccountingTransactionSpecification getStoresProductsTransactionSpecification(@Nullable final Collection<Store> stores,
                                                                                                  @Nullable final Collection<Product> products) {
        return (accountProperty, counteragentProperty, productProperty, directionFlag) -> {
            // Without stores, the store-type subquery decides which accounts qualify; with stores,
            // only the listed accounts do. In both branches a null products argument means "any
            // non-null product". Empty collections are not treated specially here.
            if (stores == null) {
                Criterion isStoreCriterion = getIsStoreTransactionSpecification().getCriterion(accountProperty,
                        counteragentProperty,
                        productProperty,
                        directionFlag);
                return and(
                        isStoreCriterion,
                        products == null ? productProperty.isNotNull() : productProperty.isIn(products)
                );
            } else {
                return and(
                        accountProperty.isIn(stores),
                        products == null ? productProperty.isNotNull() : productProperty.isIn(products)
                );
            }
        };
    }

    /**
     * Помещается ли фильтр по складам и продуктам в допустимое число параметров SQL-запроса.
     * Иначе продукты фильтруются прямо в памяти.
     *
     * @param scale Сколько раз следует использовать коллекции параметров в запросе
     */
    protected boolean isFilterProductsInDB(int scale, @Nullable Collection<Store> stores,
                                           @Nullable Collection<Product> products) {
        // The limit is read from RestoProperties on every call, so a changed property takes effect
        // without rebuilding the DAO.
        int maxParamsCount = RestoServiceLocator.get(RestoProperties.class)
                .getSqlServerMaxQueryParamsCount();
        int storesSize = tryGetSize(stores);
        int productsSize = tryGetSize(products);

        return scale * (storesSize + productsSize) <= maxParamsCount;
    }

    /**
     * Отфильтровать данные от ненужных продуктов.
     *
     * @param map Данные
     * @param products Нужные продукты. <tt>null</tt>, если все продукты.
     */
    protected <TValue> AmountMap<StoreProductPair, TValue>
    filterProductsInMemory(@NotNull AmountMap<StoreProductPair, TValue> map,
                           @Nullable Collection<Product> products) {
        if (products == null) {
            return map;
        }
        // Copying into a hash set makes each membership test during filtering a hash lookup,
        // whatever collection type was passed in.
        products = Sets.newHashSet(products);
        AmountMap<StoreProductPair, TValue> result = AmountMap.newInstance(map.getVectorSpace());
        // Maps.filterKeys gives a live view over the original amounts; addAll copies the matching
        // entries into the new map.
        result.addAll(Maps.filterKeys(
                map.getAmounts(),
                Predicates.compose(
                        Predicates.in(products),
                        StoreProductPair.FUNCTION_PRODUCT
                )
        ));
        return result;
    }

    /**
     * Only the account is checked, so every product and counteragent on that account is included.
     */
    protected static AccountingTransactionSpecification getAccountTransactionSpecification(final Account account) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) ->
                accountProperty.isEqualTo(account);
    }

    /**
     * Account membership only; product and counteragent are not restricted.
     */
    protected static AccountingTransactionSpecification getAccountTransactionSpecification(final Collection<Account> accounts) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) ->
                accountProperty.isIn(accounts);
    }

    /**
     * The criterion ignores all three per-side properties and filters only on the department
     * property.
     */
    protected static AccountingTransactionSpecification getDepartmentTransactionSpecification(final Collection<DepartmentEntity> departments) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) ->
                AT_DEPARTMENT.isIn(departments);
    }

    /**
     * Account and counteragent are matched on the side being built, and the department on the
     * shared department property.
     */
    protected static AccountingTransactionSpecification getAccountDepartmentUserTransactionSpecification(final Account account,
                                                                                                         final Collection<DepartmentEntity> departments,
                                                                                                         final User user) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) ->
                and(
                    accountProperty.isEqualTo(account),
                    counteragentProperty.isEqualTo(user),
                    AT_DEPARTMENT.isIn(departments)
                );
    }

    /**
     * As the account-department-user specification, without the counteragent condition.
     */
    protected static AccountingTransactionSpecification getAccountDepartmentTransactionSpecification(final Account account,
                                                                                                         final Collection<DepartmentEntity> departments) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) ->
                and(
                        accountProperty.isEqualTo(account),
                        AT_DEPARTMENT.isIn(departments)
                );
    }

    /**
     * Single-department form; the department is wrapped in a one-element list.
     */
    protected static AccountingTransactionSpecification getAccountDepartmentTransactionSpecification(final Account account,
            final DepartmentEntity department) {
        return getAccountDepartmentTransactionSpecification(account, Arrays.asList(department));
    }

    /**
     * Builds a conjunction of three isIn conditions; the collections, which may be null, are
     * passed as they are to isIn.
     */
    protected static AccountingTransactionSpecification getAccountsDepartmentsUsersTransactionSpecification(@Nullable final Collection<Account> accounts,
                                                                                                             @Nullable final Collection<DepartmentEntity> departments,
                                                                                                             @Nullable final Collection<User> counteragents) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            Conjunction r = Restrictions.conjunction();
            r.add(accountProperty.isIn(accounts));
            r.add(AT_DEPARTMENT.isIn(departments));
            r.add(counteragentProperty.isIn(counteragents));
            return r;
        };
    }

    @Override
    public void deleteStoreCostCorrections(IntervalCriteria<Date> dateInterval, final StoreProductPair storeProduct) {
        // The positional parameters must follow the order of the question marks: the type, then
        // store and product for FROM, then store and product again for TO. Only
        // STORE_COST_CORRECTION transactions within the date interval that touch the pair on
        // either side are deleted.
        QueryBuilder qb = new QueryBuilder(
                "" +
                        "DELETE FROM AccountingTransaction tr                   \n"  +
                        " WHERE tr.type = ?                                     \n"  +
                        "   AND ((tr.from.account = ? AND tr.from.product = ?)  \n"  +
                        "     OR (tr.to.account = ? AND tr.to.product = ?))     \n"  +
                        "   AND " + QueryBuilder.fromIntervalCriteria("tr.date", dateInterval),
                new Object[]{
                        TransactionType.STORE_COST_CORRECTION,
                        storeProduct.getStore(),
                        storeProduct.getProduct(),
                        storeProduct.getStore(),
                        storeProduct.getProduct()
                }
        );
        // Runs as one bulk statement; entities already loaded into the session are not updated by
        // a bulk HQL delete.
        HibernateUtil.executeUpdate(qb);
    }

    @Override
    public void deleteInventoryCorrection(ProductInventoryEvent event) {
        // Deletes the event's corrections whose date equals the event's own date; corrections of
        // the event with other dates are kept.
        Query q = HibernateSession.get().createQuery("delete ProductInventoryCorrection pic " +
                "where pic.inventoryEvent = :event and date = :date");
        q.setParameter("event", event);
        q.setParameter("date", event.getDate());
        q.executeUpdate();
    }

    /**
     * Central range selection. It asserts the execution context, returns an empty iterator for an
     * empty interval without querying, loads transactions within the interval ordered by date
     * ascending or else descending, and expands each into zero to two wrappers. mergeAndSort then
     * produces the final order.
     */
    private Iterator<TransactionWrapper> selectTransactionWrappers(
            IntervalCriteria<Date> intervalCriteria,
            Criterion transactionsCriterion,
            final TransactionWrapperSelectCriteria selectCriteria,
            SortOrder sortOrder) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("selectTransactionWrappers(%s, %s, %s, %s)",
                    intervalCriteria, transactionsCriterion, selectCriteria, sortOrder));
        }
        RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        restoExecutor.assertNotInsideContext();

        if (IntervalCriteria.isEmpty(intervalCriteria)) {
            return Collections.emptyIterator();
        }
        TypedCriteria<AccountingTransaction> typedCriteria = TypedCriteria.forClass(AccountingTransaction.class)
                .add(RestoEvent.DATE.satisfies(intervalCriteria))
                .add(transactionsCriterion)
                .addOrder(RestoEvent.DATE, sortOrder == SortOrder.ASCENDING);
        // In lazy mode the result is read as it is iterated; otherwise the whole list is loaded
        // first, which suits callers that touch the session between calls to next().
        Iterator<AccountingTransaction> transactions
                = lazy ? typedCriteria.iterator() : typedCriteria.list().iterator();
        // Each transaction yields a wrapper for every part (from/to) matching the criteria
        Iterator<List<TransactionWrapper>> wrappers
                = Iterators.transform(transactions, tr -> {
            // At most two wrappers exist per transaction, one for each part.
            List<TransactionWrapper> result = Lists.newArrayListWithExpectedSize(2);
            // The true part is tested before the false part, so when both pass, the true-side
            // wrapper comes first in the flattened stream.
            if (selectCriteria.isSatisifiedBy(tr.getPart(true))) {
                result.add(new TransactionWrapperImpl(tr, true));
            }
            if (selectCriteria.isSatisifiedBy(tr.getPart(false))) {
                result.add(new TransactionWrapperImpl(tr, false));
            }
            return result;
        });
        // Flattens the per-transaction lists into one stream of wrappers before sorting.
        Iterator<TransactionWrapper> wrappersUnsorted = CollectionsUtil.ungroupingIterator(wrappers);
        return mergeAndSort(wrappersUnsorted, sortOrder);
    }

    @Override
    public @NotNull Collection<AccountingTransaction> getByDocumentId(@NotNull Guid documentId) {
        // The raw List from the criteria is returned without a typed copy.
        List list = TypedCriteria.forClass(AccountingTransaction.class)
                .add(AccountingTransaction.DOCUMENT_ID.isEqualTo(documentId))
                .list();
        return list;
    }

    @Override
    public @NotNull Collection<AccountingTransaction> getByDocumentAndItemIds(@NotNull Guid documentId, @Nullable Guid documentItemId) {
        // Matches both the document and the item; documentItemId is nullable and goes unchanged
        // into isEqualTo.
        return TypedCriteria.forClass(AccountingTransaction.class)
                .add(AccountingTransaction.DOCUMENT_ID.isEqualTo(documentId))
                .add(AccountingTransaction.DOCUMENT_ITEM_ID.isEqualTo(documentItemId))
                .list();
    }

    @Override
    public Collection<AccountingTransaction> getByDocumentIds(Collection<Guid> documentIds) {
        // The ids are passed through split1, and each part runs its own IN query; the part results
        // make up the returned collection.
        return split1(documentIds, documentIdsPart ->
                 TypedCriteria.forClass(AccountingTransaction.class)
                        .add(AccountingTransaction.DOCUMENT_ID.isIn(documentIdsPart))
                        .list()
        );
    }

    @Override
    public Collection<? extends OrderPaymentTransaction> getByOrderIds(Collection<Guid> orderIds) {
        // Order payment transactions whose order id is in the collection, queried part by part
        // through split1.
        return split1(orderIds, orderIdsPart ->
                TypedCriteria.forClass(OrderPaymentTransaction.class)
                        .add(OrderPaymentTransaction.ORDER_ID.isIn(orderIdsPart))
                        .list()
        );
    }

    @Override
    public Collection<ProductWriteoffTransaction> getByWriteoffEvent(ProductWriteoffEvent event) {
        // Matches the write-off transactions by the event's id rather than by the entity itself.
        return TypedCriteria.forClass(ProductWriteoffTransaction.class)
                .add(ProductWriteoffTransaction.WRITEOFF_EVENT_ID.isEqualTo(event.getId()))
                .list();
    }

    @Override
    public Collection<CafeSessionTransaction> getBySessionId(@NotNull Guid sessionId) {
        // Cafe session transactions for one session id.
        return TypedCriteria.forClass(CafeSessionTransaction.class)
                .add(CafeSessionTransaction.SESSION_ID.isEqualTo(sessionId))
                .list();
    }

    @Override
    public <T extends AccountingTransaction> Collection<T> getBySessionId(Class<T> transactionClass, @NotNull Guid sessionId) {
        // The same session filter for any transaction subclass; the class argument decides both
        // the entity queried and the element type returned.
        return TypedCriteria.forClass(transactionClass)
                .add(AccountingTransaction.SESSION_ID.isEqualTo(sessionId))
                .list();
    }

    @Override
    public <T extends AccountingTransaction> Collection<T> getBySessionIds(Class<T> transactionClass, Collection<Guid> sessionIds) {
        // Multi-session form of getBySessionId, queried part by part through split1.
        return split1(sessionIds, sessionIdsPart ->
                 TypedCriteria.forClass(transactionClass)
                        .add(AccountingTransaction.SESSION_ID.isIn(sessionIdsPart))
                        .list()
        );
    }

    @Override
    public Collection<ProductInventoryCorrection> getByInventoryEvent(ProductInventoryEvent event) {
        // Inventory corrections matched by the event entity itself, with no date condition, unlike
        // deleteInventoryCorrection.
        return TypedCriteria.forClass(ProductInventoryCorrection.class)
                .add(ProductInventoryCorrection.INVENTORY_EVENT.isEqualTo(event))
                .list();
    }

    @Override
    public Collection<CounteragentTransaction> getByScheduleItem(EmployeeScheduleItem scheduleItem) {
        // Counteragent transactions whose schedule item id equals the item's id.
        return TypedCriteria.forClass(CounteragentTransaction.class)
                .add(CounteragentTransaction.SCHEDULE_ITEM_ID.isEqualTo(scheduleItem.getId()))
                .list();
    }

    @Override
    public Collection<CounteragentTransaction> getByScheduleItemIds(@NotNull Collection<Guid> scheduleItemIds) {
        // Multi-id form, queried part by part through split1.
        return split1(scheduleItemIds, scheduleItemIdsPart ->
                 TypedCriteria.forClass(CounteragentTransaction.class)
                    .add(CounteragentTransaction.SCHEDULE_ITEM_ID.isIn(scheduleItemIdsPart))
                    .list()
        );
    }

    @Override
    public Collection<CounteragentTransaction> getByAttendanceEntry(EmployeeAttendanceEntry attendanceEntry) {
        // Counteragent transactions linked to one attendance entry by its id.
        return TypedCriteria.forClass(CounteragentTransaction.class)
                .add(CounteragentTransaction.ATTENDANCE_ENTRY_ID.isEqualTo(attendanceEntry.getId()))
                .list();
    }

    @Override
    public Collection<CounteragentTransaction> getByAttendanceEntryIds(@NotNull Collection<Guid> attendanceEntryIds) {
        // Unlike the other id lookups, each part's query here also carries
        // RestrictionUtils.OPTION_RECOMPILE_CRITERION.
        return split1(attendanceEntryIds, attendanceEntryIdsPart ->
                TypedCriteria.forClass(CounteragentTransaction.class)
                        .add(CounteragentTransaction.ATTENDANCE_ENTRY_ID.isIn(attendanceEntryIdsPart))
                        .add(RestrictionUtils.OPTION_RECOMPILE_CRITERION)
                        .list()
        );
    }

    @Override
    public Collection<ScheduledPaymentTransaction> getByScheduledPayment(@NotNull AbstractScheduledPayment payment) {
        // Scheduled payment transactions matched by the payment's id.
        return TypedCriteria.forClass(ScheduledPaymentTransaction.class)
                .add(ScheduledPaymentTransaction.PAYMENT_ID.isEqualTo(payment.getId()))
                .list();
    }

    /**
     * Shared back end of every balance method: it asserts the execution context and asks
     * AccountingBalanceSelector for the aggregated turnover of all transactions strictly before
     * dateAt, filtered by the specification. The whole-ledger totals pass a null specification.
     */
    private static <TResult> TResult getTotalSum(@NotNull Date dateAt,
                                                 TransactionAggregationStrategy<TResult> aggregationStrategy,
                                                 @Nullable AccountingTransactionSpecification transactionSpecification) {
        RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        restoExecutor.assertNotInsideContext();

        return AccountingBalanceSelector.selectTurnoverTotal(
                IntervalCriteria.lessThan(dateAt),
                aggregationStrategy,
                transactionSpecification
                );
    }
}
