/*
 * Reads accounting transactions for a report period from the database inside a read-only Hibernate
 * session and sorts them into ingredient write-off records and dish revenue records for the food
 * cost report; it also loads sale events for a set of sessions. The query keeps only the
 * transaction types that match the requested sources. It projects grouped date, type, sender
 * account, product, dish size, session and document item, plus summed amount and sum. Each row is
 * mapped back to a source and skipped if that source was not requested. Ingredient rows must also
 * pass the store or department filter chosen by the constructor.
 */
package resto.back.reports.foodcost;

import static resto.back.reports.foodcost.FoodcostTransactionSource.OUTGOING_INVOICE;
import static resto.back.reports.foodcost.FoodcostTransactionSource.SALES_DOCUMENT_AUTO;
import static resto.back.reports.foodcost.FoodcostTransactionSource.SALES_DOCUMENT_MANUAL;
import static resto.utils.DecimalUtils.guardNulls;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductWriteoffTransaction;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.event.RestoEvent;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * <p>
 * Провайдер данных для отчёта себестоимости, получающий данные из БД.
 * </p>
 */
public class FoodcostDbDataProvider implements FoodcostDataProvider {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Department filter, consulted only when useStoreFilter is false; null lets a store of any
     * department pass.
     */
    @Nullable
    private Collection<DepartmentEntity> departments;

    /**
     * Store filter, consulted only when useStoreFilter is true; null lets any store pass.
     */
    @Nullable
    private Collection<Store> stores;

    /**
     * Set only by the Set constructor and never reset; it decides which of the two filter fields
     * isSatisfiedByFilter reads, and the other field stays null.
     */
    private boolean useStoreFilter;

    /**
     * Создание провайдера с фильтром по заведению - будут получены документы
     * (списания, расходные накладные) по складам, принадлежащим заведениям
     * {@code departments}.
     *
     * @param departments Коллекция заведений, хотя бы один склад которых должен
     *                    участвовать в документе, чтобы он попал в отчёт. <code>null</code> -
     *                    документы по любым складам.
     */
    public FoodcostDbDataProvider(@Nullable Collection<DepartmentEntity> departments) {
        // Leaves stores null and useStoreFilter false, so ingredient rows are checked against the
        // store's department.
        this.departments = departments;
    }

    /**
     * Создание провайдера с фильтром по складам - будут получены документы
     * (списания, расходные накладные), участвующие хотя бы одним складом
     * из {@code stores}.
     *
     * @param stores Коллекция складов, хотя бы один из которых должен
     *               участвовать в документе, чтобы он попал в отчёт.
     *               <code>null</code> - документы по любым складам.
     */
    public FoodcostDbDataProvider(@Nullable Set<Store> stores) {
        // A bare null argument resolves to this constructor, because Set is more specific than
        // Collection; the result is a store filter that admits any store.
        this.stores = stores;
        this.useStoreFilter = true;
    }

    /**
     * Appends to the caller's lists and map without clearing them; sources both narrows the query
     * and filters the returned rows.
     */
    @Override
    public void getTransactionRecords(
        @NotNull final Date dateFrom,
        @NotNull final Date dateTo,
        @NotNull final List<FoodcostIngredientTransactionRecord> ingredientRecords,
        @NotNull final List<FoodcostDishTransactionRecord> dishRecords,
        @NotNull final Map<Guid, ProductSize> dishSizes,
        @NotNull final Collection<FoodcostTransactionSource> sources)
    {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Get transactions");
        }

        // createTransactionCriteria calls HibernateSession.get(), so the criteria must be built
        // inside this session callback.
        HibernateSession.execReadonly(() -> {
            final List<CriteriaResult> queryResult =
                createTransactionProjectionBuilder().buildAndList(createTransactionCriteria(dateFrom, dateTo, sources));

            for (CriteriaResult result : queryResult) {

                final TransactionType type = result.get(AccountingTransaction.TYPE.typedGroupValue());

                // The query returns only the four types checked here, so every returned row gets a
                // source.
                FoodcostTransactionSource source = null;
                if (type == TransactionType.SESSION_WRITEOFF
                    || type == TransactionType.SALES_REVENUE) {
                    Guid sessionId = result.get(AccountingTransaction.SESSION_ID.typedGroupValue());
                    // Example: a SALES_REVENUE row with a session id becomes SALES_DOCUMENT_AUTO;
                    // with sources = {SALES_DOCUMENT_MANUAL}, such a row is fetched but skipped
                    // below.
                    source = sessionId == null ? SALES_DOCUMENT_MANUAL : SALES_DOCUMENT_AUTO;
                } else if (type == TransactionType.OUTGOING_INVOICE
                    || type == TransactionType.OUTGOING_INVOICE_REVENUE) {
                    source = OUTGOING_INVOICE;
                }
                // Needed because the query fetches both sales types whenever either sales source
                // is requested, so the automatic/manual split is only possible per row.
                if (!sources.contains(source))
                    continue;

                // Write-off types carry consumed ingredients, and revenue types carry sold dishes.
                if (type == TransactionType.SESSION_WRITEOFF
                    || type == TransactionType.OUTGOING_INVOICE) {

                    FoodcostIngredientTransactionRecord ingredientRecord = buildIngredientRecord(result);
                    if (ingredientRecord == null)
                        continue;
                    ingredientRecords.add(ingredientRecord);
                    ProductSize dishSize = result.get(ProductWriteoffTransaction.TO_PRODUCT_SIZE.typedGroupValue());
                    if (dishSize != null) {
                        // Keyed by document item; when several ingredient rows share one item, the
                        // first dish size seen is kept.
                        dishSizes.putIfAbsent(ingredientRecord.getDocumentItemId(), dishSize);
                    }

                } else if (type == TransactionType.SALES_REVENUE
                    || type == TransactionType.OUTGOING_INVOICE_REVENUE) {

                    // Revenue rows are not checked against the store or department filter; only
                    // ingredient rows are.
                    FoodcostDishTransactionRecord dishRecord = buildDishRecord(result);
                    if (dishRecord != null) {
                        dishRecords.add(dishRecord);
                    }

                }
            }

            // The count includes any records that were already in the lists before this call.
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Found %d transactions",
                    ingredientRecords.size() + dishRecords.size()));
            }
        });
    }

    /**
     * Loads non-deleted ItemSaleEvents whose session id is in sessions. The query runs once for
     * each part of the set handed out by PropertyUtil.split1, and the events are then wrapped as
     * FoodcostIseRecord.
     */
    @Override
    @NotNull
    public List<FoodcostIseRecord> getIseRecords(@NotNull final Set<Guid> sessions) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Get ItemSaleEvents");
        }

        return HibernateSession.execReadonly(() -> {
            final List<ItemSaleEvent> events = PropertyUtil.split1(sessions,
                sessionIdsPart -> TypedCriteria.forClass(ItemSaleEvent.class)
                    .add(ItemSaleEvent.CRITERION_NOT_DELETED)
                    .add(ItemSaleEvent.SESSION_ID.isIn(sessionIdsPart))
                    .list());

            final List<FoodcostIseRecord> result = events.stream()
                .map(FoodcostIseRecord::new)
                .collect(Collectors.toList());

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Found %d ItemSaleEvent(s)", result.size()));
            }
            return result;
        });
    }

    /**
     * Row values are read back through the same typed keys, not by position. Every field that
     * getTransactionRecords or the record builders read must be appended here.
     */
    @NotNull
    private static ProjectionBuilder createTransactionProjectionBuilder() {
        return new ProjectionBuilder()
            .append(RestoEvent.DATE.typedGroupValue())
            .append(AccountingTransaction.TYPE.typedGroupValue())

            .append(AccountingTransaction.FROM.getAccount().typedGroupValue())
            .append(AccountingTransaction.FROM.getProduct().typedGroupValue())
            .append(ProductWriteoffTransaction.TO_PRODUCT_SIZE.typedGroupValue())
            .append(AccountingTransaction.FROM.getAmount().typedSum())
            .append(AccountingTransaction.SUM.typedSum())

            .append(AccountingTransaction.SESSION_ID.typedGroupValue())
            .append(AccountingTransaction.DOCUMENT_ITEM_ID.typedGroupValue());
    }

    @NotNull
    private static Criteria createTransactionCriteria(
        @NotNull final Date dateFrom, @NotNull final Date dateTo,
        @NotNull final Collection<FoodcostTransactionSource> sources)
    {
        // Dates are bounded by business-day criteria built from the requested dates, rather than
        // by the raw dateFrom and dateTo.
        final IntervalCriteria<Date> dateInterval = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        final EnumSet<TransactionType> transactionTypes = EnumSet.noneOf(TransactionType.class);

        // Each source adds both its write-off type and its revenue type, so one query yields both
        // the ingredient rows and the dish rows.
        if (sources.contains(OUTGOING_INVOICE)) {
            transactionTypes.add(TransactionType.OUTGOING_INVOICE);
            transactionTypes.add(TransactionType.OUTGOING_INVOICE_REVENUE);
        }
        if (sources.contains(SALES_DOCUMENT_AUTO) || sources.contains(SALES_DOCUMENT_MANUAL)) {
            transactionTypes.add(TransactionType.SESSION_WRITEOFF);
            transactionTypes.add(TransactionType.SALES_REVENUE);
        }

        final Criteria result = HibernateSession.get().createCriteria(AccountingTransaction.class)
            .add(RestoEvent.DATE.satisfies(dateInterval))
            .add(AccountingTransaction.TYPE.isIn(Collections.unmodifiableSet(transactionTypes)));
        // Example: with sources = {SALES_DOCUMENT_AUTO}, only rows that have a session id can map
        // to a requested source, so they are filtered in the database. When manual documents or
        // outgoing invoices are requested, rows without a session are kept.
        if (!sources.contains(OUTGOING_INVOICE) && !sources.contains(SALES_DOCUMENT_MANUAL)) {
            result.add(AccountingTransaction.SESSION_ID.isNotNull());
        }
        return result;
    }

    /**
     * Returns null, and the row is then skipped, when the sender account fails the filter, or when
     * the product or the document item id is missing. Null sums pass through guardNulls before
     * conversion.
     */
    @Nullable
    private FoodcostIngredientTransactionRecord buildIngredientRecord(@NotNull final CriteriaResult result) {
        final Account senderAccount = result.get(AccountingTransaction.FROM.getAccount().typedGroupValue());
        if (!isSatisfiedByFilter(senderAccount)) {
            return null;
        }
        final Product ingredient = result.get(AccountingTransaction.FROM.getProduct().typedGroupValue());
        if (ingredient == null) {
            return null;
        }

        final Guid documentItemId = result.get(AccountingTransaction.DOCUMENT_ITEM_ID.typedGroupValue());
        if (documentItemId == null) {
            return null;
        }

        final BigDecimal amount = guardNulls(
            result.get(AccountingTransaction.FROM.getAmount().typedSum())).toBigDecimal();
        final BigDecimal sum = guardNulls(
            result.get(AccountingTransaction.SUM.typedSum())).toBigDecimal();
        final Guid sessionId = result.get(AccountingTransaction.SESSION_ID.typedGroupValue());
        final Date date = DateUtils.copyDate(result.get(RestoEvent.DATE.typedGroupValue()));

        return new FoodcostIngredientTransactionRecord(ingredient, amount, sum, sessionId, documentItemId, date);
    }

    /**
     * Static because dish rows ignore the account filter. Note that the record constructor takes
     * sum before amount, which is the reverse of the ingredient record's order.
     */
    @Nullable
    private static FoodcostDishTransactionRecord buildDishRecord(@NotNull final CriteriaResult result) {
        final Guid documentItemId = result.get(AccountingTransaction.DOCUMENT_ITEM_ID.typedGroupValue());
        if (documentItemId == null) {
            return null;
        }

        final Product dish = result.get(AccountingTransaction.FROM.getProduct().typedGroupValue());
        if (dish == null) {
            return null;
        }

        final BigDecimal sum = guardNulls(
            result.get(AccountingTransaction.SUM.typedSum())).toBigDecimal();
        final Guid sessionId = result.get(AccountingTransaction.SESSION_ID.typedGroupValue());
        final BigDecimal amount = guardNulls(
            result.get(AccountingTransaction.FROM.getAmount().typedSum())).toBigDecimal();

        return new FoodcostDishTransactionRecord(dish, sum, amount, sessionId, documentItemId);
    }

    /**
     * Only write-offs from a Store count; a null or non-store account is rejected. Example: with
     * the department filter {D}, a store whose department is D passes, and a store of any other
     * department does not.
     */
    private boolean isSatisfiedByFilter(@Nullable Account senderAccount) {
        if (senderAccount == null) {
            return false;
        }
        if (!(senderAccount instanceof Store)) {
            // Списывания со складов
            return false;
        }

        if (useStoreFilter) {
            return stores == null || stores.contains(senderAccount);
        } else {
            return departments == null
                || departments.contains(((Store) senderAccount).getDepartment());
        }
    }

}
