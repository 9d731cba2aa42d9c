/*
 * Keeps every accounting transaction held by the in-memory entity manager in date-ordered indexes,
 * and answers range selections and running totals from them without going back to storage. Each
 * transaction gets a from-side and a to-side wrapper, and both go into every wrapper view, while
 * the document, cause, session and order views hold the raw transaction. A load listener fills all
 * views when entities are loaded. An event listener then keeps them current by removing a
 * transaction before an update or delete and adding it after a create or update. A second listener
 * keeps per-session write-off cost aggregates in step with write-off transactions, and
 * setInitialBalance seeds the base values that the wrapper views start from.
 */
package resto.back.accounting.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.ATransactionSumSession;
import resto.back.accounting.ATransactionSumSessionKey;
import resto.back.accounting.AbstractTransactionWrapper;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionIndexedView;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.TransactionWrapperImpl;
import resto.back.accounting.aggregation.GroupField;
import resto.back.accounting.aggregation.GroupKey;
import resto.back.accounting.aggregation.ValueField;
import resto.back.documents.AbstractDocument;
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
import resto.config.Conception;
import resto.core.RestoContexts;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.db.ObjectEventListener;
import resto.db.PersistedEntity;
import resto.event.RestoEvent;
import resto.front.User;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.utils.collect.AmountMap;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Преагрегированное хранилище транзакций в памяти.<br> Предоставляет удобные методы для выбора
 * транзакций.<br>
 *
 * <p>Каждая транзакция индексируется дважды: один раз со стороны from (флаг
 * {@link resto.back.accounting.TransactionWrapper#isToFlag} = false) и один раз со стороны to
 * ({@code isToFlag()} = true).</p>
 *
 * <p>Начальные балансы, заданные через {@link #setInitialBalance}, добавляются в индексы как
 * базовые суммы и количества.</p>
 */
@ServiceContext(RestoContexts.AEM)
public class LoadedTransactions extends AbstractTransactionsDao {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Key strategy for the account-product view. Hashing and equality defer to Pair, and
     * isIncluded admits only pairs whose account is non-null and a store and whose product is
     * non-null. Wrappers on non-store accounts or without a product therefore never get an
     * account-product key.
     */
    public static final IndexHashingStrategy<Pair<Account, Product>> BY_ACCOUNT_PRODUCT = new IndexHashingStrategy<Pair<Account, Product>>() {
        @Override
        public int computeHashCode(Pair<Account, Product> object) {
            return object.hashCode();
        }

        @Override
        public boolean areEqual(Pair<Account, Product> o1, Pair<Account, Product> o2) {
            return o1.equals(o2);
        }

        @Override
        public boolean isIncluded(Pair<Account, Product> object) {
            return object.getFirst() != null && object.getFirst().isStore() && object.getSecond() != null;
        }
    };
    /**
     * Key strategy for the account-counteragent view, using Pair equality and hash. isIncluded
     * admits only pairs that carry a non-null user and does not test the account side.
     */
    public static final IndexHashingStrategy<Pair<Account, User>> BY_ACCOUNT_USER = new IndexHashingStrategy<Pair<Account, User>>() {
        @Override
        public int computeHashCode(Pair<Account, User> object) {
            return object.hashCode();
        }

        @Override
        public boolean areEqual(Pair<Account, User> o1, Pair<Account, User> o2) {
            return o1.equals(o2);
        }

        @Override
        public boolean isIncluded(Pair<Account, User> object) {
            return object.getSecond() != null;
        }
    };

    /**
     * Wrappers of each indexed transaction by transaction id, one map per side. removeFromIndexes
     * takes the exact wrapper instances from here, so what it removes from each wrapper view is
     * the same object that addToIndexes put there.
     */
    private final Map<Guid, TransactionWrapper> wrappersFrom;
    private final Map<Guid, TransactionWrapper> wrappersTo;
    /**
     * Wrappers of both sides keyed by their account under identity hashing, with every wrapper
     * admitted. It backs the per-account selections, the per-account totals and the account key
     * set read by getTotalGroupedSum.
     */
    private final TransactionIndexedView<Account> transactionsByAccount = new TransactionIndexedView<Account>(
            "TransactionWrapper_account", TransactionWrapper.FUNCTION_ACCOUNT,
            IndexHashingStrategy.IDENTITY, Predicates.alwaysTrue());
    /**
     * Wrappers keyed by (account, product), filled only for store accounts through both
     * BY_ACCOUNT_PRODUCT and the store predicate given in the constructor. It backs every
     * store/product amount, sum and NDS total below.
     */
    private final TransactionIndexedView<Pair<Account, Product>> transactionsByAccountProduct;
    /**
     * Wrappers keyed by (account, counteragent); BY_ACCOUNT_USER leaves out pairs without a
     * counteragent. It serves the account-counteragent selections and totals.
     */
    private final TransactionIndexedView<Pair<Account, User>> transactionsByAccountUser;
    /**
     * Wrappers keyed by their user under the IDENTITY_NOTNULL strategy; it serves selectRange by
     * user and the per-user totals.
     */
    private final TransactionIndexedView<User> transactionsByUser = new TransactionIndexedView<User>(
            "TransactionWrapper_user",
            TransactionWrapper.FUNCTION_USER,
            IndexHashingStrategy.IDENTITY_NOTNULL, Predicates.alwaysTrue());
    /**
     * Wrappers keyed by product alone, limited to store accounts by the same predicate as the
     * account-product view, so one product total spans all stores.
     */
    private final TransactionIndexedView<Product> transactionsByProduct;
    /**
     * Wrappers keyed by the partial group key that getTurnoverGroupedValue filters and re-groups.
     * It receives base values from setInitialBalance through the same list as the other wrapper
     * views.
     */
    private final TransactionIndexedView<GroupKey> transactionsByGroupKey;
    /**
     * Wrappers keyed by (account, department, counteragent). The department-filtered totals scan
     * its key set and add up the totals of the matching keys.
     */
    private final TransactionIndexedView<AccountDepartmentCounteragentKey> transactionsByAccountDepartmentCounteragent;

    /**
     * Raw transactions keyed by document, cause and session id and dated by the event date. Each
     * view holds the transaction itself, one entry per transaction, instead of two side wrappers.
     */
    private final DefaultIndexedView<AccountingTransaction, Guid, Date, Guid> transactionsByDocumentId;
    private final DefaultIndexedView<AccountingTransaction, Guid, Date, Guid> transactionsByCauseId;
    private final DefaultIndexedView<AccountingTransaction, Guid, Date, Guid> transactionsBySessionId;
    /**
     * Order payment transactions keyed by order id. This view is kept out of the indexes list
     * because its element type is narrower, and only OrderPaymentTransaction instances are added
     * to it.
     */
    private final DefaultIndexedView<OrderPaymentTransaction, Guid, Date, Guid> transactionsByOrderId;

    /**
     * Per-session write-off cost aggregates keyed by ATransactionSumSessionKey. The entity manager
     * maintains the view for ATransactionSumSession entities, and
     * SummarizeTransactionEventListener looks up and changes the aggregates through it.
     */
    private final DefaultIndexedView<ATransactionSumSession, ATransactionSumSessionKey, Date, Guid> productWriteoffCostSession;

    /**
     * All seven wrapper views, handled as one group by setInitialBalance, resetCachedBalances,
     * addToIndexes and removeFromIndexes. A wrapper view that is not in this list gets no base
     * values, no wrappers and no removals.
     */
    @NotNull
    private final List<TransactionIndexedView<?>> wrapperIndexes;
    /**
     * The id-keyed views of raw transactions that addToIndexes and removeFromIndexes walk; the
     * order id view is handled beside them.
     */
    private final List<DefaultIndexedView<AccountingTransaction, ?, Date, Guid>> indexes;

    /**
     * Builds the remaining views, groups them into the two lists, then registers a view and the
     * listeners with the entity manager. The lists are filled before any listener is registered,
     * so every load or event from then on reaches complete lists.
     */
    public LoadedTransactions(AbstractMemoryEntityManager entityManager) {
        super(entityManager);

        // This view and the product view use ACCOUNT_IS_STORE_PREDICATE as the admission
        // predicate; the account, user, account-user and key views admit every wrapper.
        transactionsByAccountProduct = new TransactionIndexedView<Pair<Account, Product>>(
                "TransactionWrapper_pairAccountProduct",
                TransactionWrapper.FUNCTION_ACCOUNT_PRODUCT, BY_ACCOUNT_PRODUCT,
                TransactionWrapper.ACCOUNT_IS_STORE_PREDICATE);
        transactionsByAccountUser = new TransactionIndexedView<Pair<Account, User>>(
                "TransactionWrapper_pairAccountUser",
                TransactionWrapper.FUNCTION_ACCOUNT_USER, BY_ACCOUNT_USER,
                Predicates.alwaysTrue());
        transactionsByProduct = new TransactionIndexedView<Product>("TransactionWrapper_product",
                TransactionWrapper.FUNCTION_PRODUCT, IndexHashingStrategy.IDENTITY_NOTNULL,
                TransactionWrapper.ACCOUNT_IS_STORE_PREDICATE);
        transactionsByGroupKey = new TransactionIndexedView<GroupKey>(
                "TransactionWrapper_partialGroupKey",
                TransactionWrapper.FUNCTION_PARTIAL_GROUP_KEY,
                IndexHashingStrategy.EQUALITY_NOTNULL, Predicates.alwaysTrue());
        transactionsByAccountDepartmentCounteragent = new TransactionIndexedView<AccountDepartmentCounteragentKey>(
                "TransactionWrapper_tripleAccountDepartmentCounteragent",
                TransactionWrapper.FUNCTION_ACCOUNT_DEPARTMENT_COUNTERAGENT,
                IndexHashingStrategy.EQUALITY_NOTNULL,
                Predicates.alwaysTrue());

        // Insertion-ordered maps, so the wrappers stay in the order in which the transactions were
        // indexed.
        wrappersFrom = new LinkedHashMap<>();
        wrappersTo = new LinkedHashMap<>();

        wrapperIndexes = new ArrayList<>();
        wrapperIndexes.add(transactionsByAccount);
        wrapperIndexes.add(transactionsByUser);
        wrapperIndexes.add(transactionsByAccountProduct);
        wrapperIndexes.add(transactionsByAccountUser);
        wrapperIndexes.add(transactionsByProduct);
        wrapperIndexes.add(transactionsByGroupKey);
        wrapperIndexes.add(transactionsByAccountDepartmentCounteragent);

        transactionsByCauseId = DefaultIndexedView.createIndexedView(
                "AccountingTransaction_cause", AccountingTransaction.FUNCTION_CAUSE_ID,
                RestoEvent.FUNCTION_DATE, IndexHashingStrategy.EQUALITY_NOTNULL);

        transactionsByDocumentId = DefaultIndexedView.createIndexedView(
                "AccountingTransaction_document", AccountingTransaction.FUNCTION_DOCUMENT_ID,
                RestoEvent.FUNCTION_DATE, IndexHashingStrategy.EQUALITY_NOTNULL);

        transactionsBySessionId = DefaultIndexedView.createIndexedView(
                "AccountingTransaction_session", AccountingTransaction.FUNCTION_SESSION_ID,
                RestoEvent.FUNCTION_DATE, IndexHashingStrategy.EQUALITY_NOTNULL);

        indexes = new ArrayList<>();
        indexes.add(transactionsBySessionId);
        // Регистрируем транзакции по причинам и документам
        indexes.add(transactionsByCauseId);
        indexes.add(transactionsByDocumentId);

        transactionsByOrderId = DefaultIndexedView.createIndexedView(
                "AccountingTransaction_order", OrderPaymentTransaction.FUNCTION_ORDER_ID,
                RestoEvent.FUNCTION_DATE, IndexHashingStrategy.EQUALITY_NOTNULL);

        // Unlike the other views, this one is keyed by the aggregate's own key, and the entity
        // manager feeds it once it is registered on the next line; this class never adds to it
        // directly.
        productWriteoffCostSession = DefaultIndexedView.createIndexedView(
                "ProductWriteoffCost_session",
                session -> session.getKey(),
                RestoEvent.FUNCTION_DATE,
                IndexHashingStrategy.EQUALITY_NOTNULL,
                true);
        entityManager.addIndexedView(ATransactionSumSession.class, productWriteoffCostSession);

        // Indexing is registered with rollbacks, unlike the summarizing listener below, and this
        // listener keeps every view current on create, update and delete.
        entityManager.addListenerWithRollbacks(AccountingTransaction.class, new IndexTransactionEventListener());
        // On entity load, TransactionLoadListener indexes the whole transaction set in one pass.
        entityManager.addEntityLoadListener(new TransactionLoadListener());
        // Keeps the write-off cost aggregates in productWriteoffCostSession in step with write-off
        // transactions.
        entityManager.addListener(AccountingTransaction.class, new SummarizeTransactionEventListener());

    }

    /**
     * Replaces the base values that every wrapper view starts from. Example: an entry keyed by
     * store S and product P with sum 100, NDS 18 and amount 5 becomes a to-side stub with sum 100,
     * NDS 18 and the part (S, counteragent, P, 5), and each of the seven views takes it in under
     * its own key function.
     */
    public void setInitialBalance(Map<GroupKey, ProductValue> initialBalance) {
        // Clearing first makes a second call replace the earlier balances instead of adding to
        // them.
        resetCachedBalances();
        for (Map.Entry<GroupKey, ProductValue> entry : initialBalance.entrySet()) {
            GroupKey key = entry.getKey();
            ProductValue value = entry.getValue();
            // toFlag true keeps the stub's sum and NDS positive. The account must be non-null,
            // since Objects.requireNonNull throws otherwise. Counteragent, product, department,
            // cash-flow category and conception may be null and go into the stub as given.
            TransactionWrapper tr = new TransactionStub(
                    true,
                    new AccountingTransactionPart(Objects.requireNonNull(key.getAccount()),
                            key.getCounteragent(), key.getProduct(), value.getAmount()),
                    value.getSum(), value.getSumNds(),
                    key.getDepartment(),
                    key.getCashFlowCategory(),
                    key.getConception());
            for (TransactionIndexedView<?> index : wrapperIndexes) {
                index.addBaseSumAndAmount(tr);
            }
        }
    }

    /**
     * Drops only the base values; the indexed transactions stay in every view.
     */
    public void resetCachedBalances() {
        for (TransactionIndexedView<?> index : wrapperIndexes) {
            index.clearBaseSumAndAmount();
        }
    }

    /**
     * Throws on a null account. Otherwise the account view returns the wrappers dated inside the
     * interval, and iterator puts them in the requested order.
     */
    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, Account account, SortOrder sortOrder) {
        if (account == null) {
            throw RestoException.format("account == null");
        }
        Collection<TransactionWrapper> wrappers = transactionsByAccount.searchRange(account, dateInterval);
        return iterator(wrappers, sortOrder);
    }

    /**
     * Each account is selected and ordered on its own, and the iterators are chained in the
     * collection's order. The result is therefore ordered within each account but not across
     * accounts, and an empty collection gives an empty iterator.
     */
    @Override
    public Iterator<TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval,
                                                            Collection<Account> accounts, SortOrder sortOrder) {
        if (accounts == null) {
            throw RestoException.format("accounts == null");
        }
        List<Iterator<? extends TransactionWrapper>> iterators = Lists.newArrayList();
        for (Account account : accounts) {
            iterators.add(selectRange(dateInterval, account, sortOrder));
        }
        return Iterators.concat(iterators.iterator());
    }

    /**
     * Возвращает транзакции по указанному счету с контрагентом.
     */
    private Iterator<? extends TransactionWrapper> selectRangeByAccountCounteragents(
        @NotNull IntervalCriteria<Date> dateInterval,
        @NotNull Account account, @NotNull User counterAgent, @NotNull SortOrder sortOrder) {

        // Selects by account only, then keeps a wrapper when either its own part or its secondary
        // part carries the counteragent, so the counteragent may sit on either side. The filtered
        // list is presized to the unfiltered count.
        Collection<TransactionWrapper> wrappers = transactionsByAccount.searchRange(account, dateInterval);
        Collection<TransactionWrapper> wrappersFiltered = new ArrayList<>(wrappers.size());

        for (TransactionWrapper transactionWrapper : wrappers) {
            if (counterAgent.equals(transactionWrapper.getTransactionPart().getCounteragent()) ||
                    counterAgent.equals(transactionWrapper.getSecondaryPart().getCounteragent())) {
                wrappersFiltered.add(transactionWrapper);
            }
        }

        return iterator(wrappersFiltered, sortOrder);
    }

    /**
     * Возвращает транзакции по указанным счетам с контрагентом.
     */
    @Override
    public Iterator<TransactionWrapper> selectRangeByAccountsAndCounteragent(@NotNull IntervalCriteria<Date> dateInterval,
                                                                             @NotNull Collection<Account> accounts,
                                                                             @NotNull User counterAgent,
                                                                             @NotNull SortOrder sortOrder) {
        // Like the account-collection selectRange, the results are chained per account in the
        // collection's order and are not merged across accounts.
        if (accounts == null) {
            throw RestoException.format("accounts == null");
        }
        List<Iterator<? extends TransactionWrapper>> iterators = Lists.newArrayList();
        for (Account account : accounts) {
            iterators.add(selectRangeByAccountCounteragents(dateInterval, account, counterAgent, sortOrder));
        }
        return Iterators.concat(iterators.iterator());
    }

    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, User user, SortOrder sortOrder) {
        if (user == null) {
            throw RestoException.format("user == null");
        }
        Collection<TransactionWrapper> wrappers = transactionsByUser.searchRange(user, dateInterval);
        return iterator(wrappers, sortOrder);
    }

    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval,
                                                                      Store store, Product product, SortOrder sortOrder) {
        // Both store and product are required. The pair is looked up in the account-product view,
        // which holds store accounts only.
        if (store == null) {
            throw RestoException.format("store == null");
        }
        if (product == null) {
            throw RestoException.format("product == null");
        }
        Collection<TransactionWrapper> wrappers = transactionsByAccountProduct.searchRange(
            new Pair<>(store, product), dateInterval);
        return iterator(wrappers, sortOrder);
    }

    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval,
                                                                      Collection<Store> stores, Collection<Product> products, SortOrder sortOrder) {
        // Every store-product pair is read in ascending order into one list. The list is then
        // sorted with TransactionWrapper.COMPARATOR so that entries of different pairs interleave,
        // and only then is sortOrder applied. Empty stores or products give an empty result; a
        // null element reaches the single-pair selectRange and throws.
        List<TransactionWrapper> wrappers = Lists.newArrayList();
        for (Store store : stores) {
            for (Product product : products) {
                Iterators.addAll(wrappers, selectRange(dateInterval, store, product, SortOrder.ASCENDING));
            }
        }
        Collections.sort(wrappers, TransactionWrapper.COMPARATOR);
        return iterator(wrappers, sortOrder);
    }

    @Override
    public Iterator<? extends TransactionWrapper> selectModifiableRange(IntervalCriteria<Date> dateInterval,
                                                                        StoreProductPair storeProduct, SortOrder sortOrder) {
        // Copies the selection into a new list, so the returned iterator reads the copy and not
        // the live view while the caller changes or deletes transactions.
        return Lists.newArrayList(selectRange(dateInterval, storeProduct, sortOrder)).iterator();
    }

    @Override
    public void deleteStoreCostCorrections(IntervalCriteria<Date> dateInterval, StoreProductPair storeProduct) {
        // Collects first and deletes afterwards. Each delete fires IndexTransactionEventListener,
        // which removes the transaction from the views that the selection reads, so deleting
        // inside the loop would change them under the iterator. Only STORE_COST_CORRECTION
        // transactions in the interval are deleted.
        List<AccountingTransaction> transactionsToDelete = new ArrayList<>();
        Iterator<? extends TransactionWrapper> iterator = selectRange(dateInterval, storeProduct, SortOrder.ASCENDING);
        while (iterator.hasNext()) {
            TransactionWrapper tr = iterator.next();
            if (tr.get().getType() == TransactionType.STORE_COST_CORRECTION) {
                transactionsToDelete.add(tr.get());
            }
        }
        for (AccountingTransaction tr : transactionsToDelete) {
            tr.delete();
        }
    }

    @Override
    public void deleteInventoryCorrection(ProductInventoryEvent event) {
        Collection<ProductInventoryCorrection> transactionsToDelete = getByInventoryEvent(event);
        for (AccountingTransaction tr : Lists.newArrayList(transactionsToDelete)) { // Copy: deleting removes the transaction from the index being iterated
            tr.delete();
        }
    }

    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval,
                                                              Account account, User user, SortOrder sortOrder) {
        // Both the account and the counteragent are required; BY_ACCOUNT_USER would leave a pair
        // with a null user out of this view anyway.
        if (account == null) {
            throw RestoException.format("account == null");
        }
        if (user == null) {
            throw RestoException.format("user == null");
        }
        Collection<TransactionWrapper> wrappers = transactionsByAccountUser.searchRange(
            new Pair<>(account, user), dateInterval);
        return iterator(wrappers, sortOrder);
    }

    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval,
                                                              Product product, SortOrder sortOrder) {
        // No null check here. The product view admits store accounts only, so non-store wrappers
        // of the product are not returned.
        Collection<TransactionWrapper> wrappers = transactionsByProduct.searchRange(product, dateInterval);
        return iterator(wrappers, sortOrder);
    }

    /**
     * Возвращает транзакции по-порядку по дате, с учетом направления сортировки
     * @param wrappers транзакции
     * @param sortOrder направление сортировки
     * @return Итератор транзакций
     */
    private static Iterator<? extends TransactionWrapper> iterator(Collection<TransactionWrapper> wrappers,
                                                                   SortOrder sortOrder) {

        // Puts the date-sorted wrappers in the requested direction, then passes them to
        // mergeAndSort with the same order.
        Iterator<TransactionWrapper> orderedIterator = getOrderedIterator(wrappers, sortOrder);
        return mergeAndSort(orderedIterator, sortOrder);
    }

    /**
     * Возвращает итератор, в котором транзакции расположены согласно направлению сортировки
     * @param wrappers транзакции
     * @param sortOrder направление сортировки
     * @return итератор транзакций
     */
    private static Iterator<TransactionWrapper> getOrderedIterator(Collection<TransactionWrapper> wrappers,
                                                                   SortOrder sortOrder) {

        // ASCENDING keeps the view's date order and DESCENDING walks it backwards. Any other value
        // throws, and a null sortOrder throws a NullPointerException at the switch.
        switch (sortOrder) {
            case ASCENDING:
                return wrappers.iterator();
            case DESCENDING:
                return CollectionsUtil.descendingIterator(wrappers);
            default:
                throw Exceptions.illegalArgument("Unknown sortOrder: %s", sortOrder);
        }
    }

    @Override
    @NotNull
    public Collection<AccountingTransaction> getByDocumentId(@NotNull Guid documentId) {
        // Returns every transaction recorded for the document, across all of its items.
        return transactionsByDocumentId.getAll(documentId);
    }

    @NotNull
    @Override
    public Collection<AccountingTransaction> getByDocumentAndItemIds(@NotNull final Guid documentId,
                                                                                 @Nullable final Guid documentItemId) {
        // Collections2.filter returns a live filtered view of the document's transactions, not a
        // copy. Objects.equals makes a null item id match exactly the transactions whose item id
        // is null.
        return Collections2.filter(getByDocumentId(documentId),
                transaction -> Objects.equals(documentItemId, transaction.getDocumentItemId()));
    }

    @Override
    public Collection<AccountingTransaction> getByDocumentIds(Collection<Guid> documentIds) {
        return transactionsByDocumentId.getAll(documentIds);
    }

    /**
     * Возвращает транзакции оплаты заказов по списку id заказов
     * @param orderIds - список id заказов
     * @return транзакции оплаты заказов
     */
    @Override
    public Collection<? extends OrderPaymentTransaction> getByOrderIds(Collection<Guid> orderIds) {
        return transactionsByOrderId.getAll(orderIds);
    }

    /**
     * Компаратор по индексу дат
     */
    public Comparator<AccountingTransaction> getDataComparator() {

        // Exposes the date comparator of the cause view; all id-keyed views are built with the
        // same RestoEvent date function.
        return transactionsByCauseId.getDataComparator();
    }

    @Override
    public Collection<ProductWriteoffTransaction> getByWriteoffEvent(ProductWriteoffEvent event) {
        // The event's id is looked up as a cause id. The inventory, schedule item, attendance and
        // scheduled payment lookups below use the same cause view and return whatever transactions
        // carry that id as their cause.
        return transactionsByCauseId.getAll(event.getId());
    }

    @Override
    public Collection<CafeSessionTransaction> getBySessionId(@NotNull Guid sessionId) {
        // Narrows the result to CafeSessionTransaction through the typed overload.
        return getBySessionId(CafeSessionTransaction.class, sessionId);
    }

    @Override
    public <T extends AccountingTransaction> Collection<T> getBySessionId(Class<T> cls, @NotNull Guid sessionId) {
        // Fetches every transaction of the session, then keeps only instances of cls, so other
        // transaction types in the same session are dropped.
        Collection<AccountingTransaction> transactions = transactionsBySessionId.getAll(sessionId);
        return CollectionsUtil.filterElementsOfType(cls, transactions);
    }

    @Override
    public <T extends AccountingTransaction> Collection<T> getBySessionIds(Class<T> cls, Collection<Guid> sessionIds) {
        // Concatenates the per-session results in the order of sessionIds; a session id given
        // twice contributes its transactions twice.
        List<T> transactions = new ArrayList<>();
        for (Guid sessionId : sessionIds) {
            transactions.addAll(getBySessionId(cls, sessionId));
        }
        return transactions;
    }

    @Override
    public Collection<ProductInventoryCorrection> getByInventoryEvent(ProductInventoryEvent event) {
        return transactionsByCauseId.getAll(event.getId());
    }

    @Override
    public Collection<CounteragentTransaction> getByScheduleItem(EmployeeScheduleItem scheduleItem) {
        return transactionsByCauseId.getAll(scheduleItem.getId());
    }

    @Override
    public Collection<CounteragentTransaction> getByScheduleItemIds(@NotNull Collection<Guid> scheduleItemIds) {
        return transactionsByCauseId.getAll(scheduleItemIds);
    }

    @Override
    public Collection<CounteragentTransaction> getByAttendanceEntry(EmployeeAttendanceEntry attendanceEntry) {
        return transactionsByCauseId.getAll(attendanceEntry.getId());
    }

    @Override
    public Collection<CounteragentTransaction> getByAttendanceEntryIds(@NotNull Collection<Guid> attendanceEntryIds) {
        return transactionsByCauseId.getAll(attendanceEntryIds);
    }

    @NotNull
    @Override
    public Collection<ScheduledPaymentTransaction> getByScheduledPayment(@NotNull AbstractScheduledPayment payment) {
        return transactionsByCauseId.getAll(payment.getId());
    }

    @Override
    public BigDecimal getTotalSum(Date dateAt, Account account) {
        if (account == null) {
            throw RestoException.format("account == null");
        }
        // Running total of the account's wrappers up to dateAt, as kept by the account view.
        return transactionsByAccount.getTotalSum(account, dateAt);
    }

    @Override
    public BigDecimal getTotalSum(Date dateAt, User user) {
        if (user == null) {
            throw RestoException.format("user == null");
        }
        return transactionsByUser.getTotalSum(user, dateAt);
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, User user) {
        return transactionsByAccountUser.getTotalSum(new Pair<>(account, user), dateAt);
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, DepartmentEntity department, User user) {
        // Total of one (account, department, counteragent) key. A null department or user is part
        // of the key and does not act as a wildcard.
        return transactionsByAccountDepartmentCounteragent.getTotalSum(new AccountDepartmentCounteragentKey(account, department, user), dateAt);
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, DepartmentEntity department) {
        // Wraps the department in a singleton so that the collection overload does the work. A
        // null department then matches keys whose department is null, not all departments.
        return getTotalSum(dateAt, account, Collections.singleton(department));
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, Collection<DepartmentEntity> departments) {
        // A null collection means no department restriction, so the plain account total is
        // returned.
        if (departments == null) {
            return getTotalSum(dateAt, account);
        }

        BigDecimal result = BigDecimal.ZERO;

        // Scans every triple key, keeps those with this account and a department in the
        // collection, and adds their totals. Example: keys (A, D1, U1) = 10, (A, D1, U2) = 4 and
        // (A, D2, U1) = 7 with departments {D1} give 14.
        Iterable<AccountDepartmentCounteragentKey> keys = Iterables.filter(
                transactionsByAccountDepartmentCounteragent.getKeySet(),
                Predicates.and(
                        Predicates.compose(Predicates.equalTo(account), AccountDepartmentCounteragentKey.FUNCTION_ACCOUNT),
                        Predicates.compose(Predicates.in(departments), AccountDepartmentCounteragentKey.FUNCTION_DEPARTMENT)));
        for (AccountDepartmentCounteragentKey key : keys) {
            result = result.add(transactionsByAccountDepartmentCounteragent.getTotalSum(key, dateAt));
        }
        return result;
    }

    @Override
    public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, Collection<DepartmentEntity> departments, User user) {
        // Null departments fall back to the account-counteragent total, which ignores departments.
        if (departments == null)
            return getTotalSum(dateAt, account, user);

        BigDecimal result = BigDecimal.ZERO;

        // Same scan as the department overload, with the counteragent also required to be equal.
        // Example: with (A, D1, U1) = 10, (A, D2, U1) = 7 and departments {D1, D2}, user U1 gives
        // 17.
        Iterable<AccountDepartmentCounteragentKey> keys = Iterables.filter(
                transactionsByAccountDepartmentCounteragent.getKeySet(),
                Predicates.and(
                        Predicates.compose(Predicates.equalTo(account), AccountDepartmentCounteragentKey.FUNCTION_ACCOUNT),
                        Predicates.compose(Predicates.equalTo(user), AccountDepartmentCounteragentKey.FUNCTION_COUNTERAGENT),
                        Predicates.compose(Predicates.in(departments), AccountDepartmentCounteragentKey.FUNCTION_DEPARTMENT)
                ));
        for (AccountDepartmentCounteragentKey key : keys) {
            result = result.add(transactionsByAccountDepartmentCounteragent.getTotalSum(key, dateAt));
        }
        return result;
    }

    @Override
    public BigDecimal getTotalSum(Date dateAt, Store store, Product product) {
        // No null checks; the pair is looked up as given.
        return transactionsByAccountProduct.getTotalSum(new Pair<>(store, product), dateAt);
    }

    @Override
    public BigDecimal getTotalSum(Date dateAt, Product product) {
        return transactionsByProduct.getTotalSum(product, dateAt);
    }

    /**
     * Возвращает {@code AmountMap<Store, BigDecimal> amountMap}.<br> {@code amountMap[x]} -
     * Количество (amount) {@code product }, оставшееся после COGS для магазина X. COGS расчитывается
     * от начала учета.
     *
     * @param dateAt   Дата, на которую выполняется расчет
     * @param product  {@code product}
     * @return {@code AmountMap<Store, BigDecimal>}
     */
    @Override
    public AmountMap<Store, BigDecimal> getTotalGroupedAmount(Date dateAt, Product product) {
        if (product == null) {
            throw RestoException.format("product == null");
        }
        AmountMap<Store, BigDecimal> amountByStore = AmountMap.newInstance();
        // Walks every (account, product) key and keeps those of this product on a store account.
        // The product is compared by reference, so an equal but distinct instance does not match.
        for (Pair<Account, Product> pair : transactionsByAccountProduct.getKeySet()) {
            Account account = pair.getFirst();
            if (pair.getSecond() == product && account.isStore()) {
                BigDecimal amount = transactionsByAccountProduct.getTotalAmount(pair, dateAt);
                amountByStore.add((Store) account, amount);
            }
        }
        return amountByStore;
    }

    /**
     * Возвращает сумму приходных транзакций и расходных транзакций, полученных в результате COGS по магазинам.
     *
     * @param dateAt Дата, на которую выполняется расчет
     * @param product {@code product}
     * @return {@code AmountMap<Store, BigDecimal>}
     */
    @Override
    public AmountMap<Store, BigDecimal> getTotalGroupedSum(Date dateAt, Product product) {
        if (product == null) {
            throw RestoException.format("product == null");
        }
        AmountMap<Store, BigDecimal> amountByStore = AmountMap.newInstance();
        // Same walk as the amount version, but it adds money totals instead of amounts.
        for (Pair<Account, Product> pair : transactionsByAccountProduct.getKeySet()) {
            Account account = pair.getFirst();
            if (pair.getSecond() == product && account.isStore()) {
                BigDecimal amount = transactionsByAccountProduct.getTotalSum(pair, dateAt);
                amountByStore.add((Store) account, amount);
            }
        }
        return amountByStore;
    }

    /**
     * Возвращает {@code AmountMap<Product, BigDecimal> amountByProduct}.<br>
     * {@code amountByProduct[x]} - Количество (amount) продукта, оставшееся после COGS для продукта X. COGS
     * расчитывается от начала учета.
     *
     * @param dateAt Дата, на которую выполняется расчет
     * @param store {@code store}
     * @return {@code AmountMap<Product, BigDecimal>}
     */
    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateAt, Store store) {
        // Keys are matched by store reference and need a non-null product. Each product's amount
        // in this store at dateAt is added.
        AmountMap<Product, BigDecimal> amountByProduct = AmountMap.newInstance();
        for (Pair<Account, Product> pair : transactionsByAccountProduct.getKeySet()) {
            Product product = pair.getSecond();
            if (pair.getFirst() == store && product != null) {
                BigDecimal amount = transactionsByAccountProduct.getTotalAmount(pair, dateAt);
                amountByProduct.add(product, amount);
            }
        }
        return amountByProduct;
    }

    /**
     * Возвращает сумму приходных транзакций и расходных транзакций, полученных в результате COGS по продуктам.
     *
     * @param dateAt Дата, на которую выполняется расчет
     * @param store {@code store}
     * @return {@code AmountMap<Product, BigDecimal>}
     */
    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateAt, Store store) {
        AmountMap<Product, BigDecimal> sumByProduct = AmountMap.newInstance();
        for (Pair<Account, Product> pair : transactionsByAccountProduct.getKeySet()) {
            Product product = pair.getSecond();
            if (pair.getFirst() == store && product != null) {
                BigDecimal sum = transactionsByAccountProduct.getTotalSum(pair, dateAt);
                sumByProduct.add(product, sum);
            }
        }
        return sumByProduct;
    }

    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateAt) {
        // Adds up amounts per product over all stores in the view, so each product's value is its
        // total across every store at dateAt.
        AmountMap<Product, BigDecimal> amountByProduct = AmountMap.newInstance();
        for (Pair<Account, Product> pair : transactionsByAccountProduct.getKeySet()) {
            Product product = pair.getSecond();
            if (product != null) {
                BigDecimal amount = transactionsByAccountProduct.getTotalAmount(pair, dateAt);
                amountByProduct.add(product, amount);
            }
        }
        return amountByProduct;
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmount(Date dateAt) {
        // Uses every Store the entity manager holds as the filter.
        return getTotalDetailedAmountForStores(dateAt, entityManager.<Store>getAll(Store.class));
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountForStores(Date dateAt, Collection<Store> stores) {
        AmountMap<StoreProductPair, BigDecimal> amountByProduct = AmountMap.newInstance();
        // The store collection goes through CollectionsUtil.optimizeForContains before the loop,
        // because contains runs once per view key. Only keys whose account is in the store
        // collection reach the cast to Store.
        stores = CollectionsUtil.optimizeForContains(stores);
        for (Pair<Account, Product> pair : transactionsByAccountProduct.getKeySet()) {
            Account account = pair.getFirst();
            if (stores.contains(account)) {
                BigDecimal amount = transactionsByAccountProduct.getTotalAmount(pair, dateAt);
                amountByProduct.add(new StoreProductPair((Store) account, pair.getSecond()), amount);
            }
        }
        return amountByProduct;
    }

    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountForProducts(Date dateAt, Collection<Product> products) {
        AmountMap<StoreProductPair, BigDecimal> amountByProduct = AmountMap.newInstance();
        // Filters by product only, so every store that holds one of the products contributes one
        // StoreProductPair entry.
        products = CollectionsUtil.optimizeForContains(products);
        for (Pair<Account, Product> pair : transactionsByAccountProduct.getKeySet()) {
            Product product = pair.getSecond();
            if (products.contains(product)) {
                BigDecimal amount = transactionsByAccountProduct.getTotalAmount(pair, dateAt);
                amountByProduct.add(new StoreProductPair((Store) pair.getFirst(), pair.getSecond()), amount);
            }
        }
        return amountByProduct;
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountByStoresProducts(
        Date dateAt, @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
        // A null collection means no restriction. With both null, everything is read; with one
        // null, the method delegates to the filter on the other collection. With both given, they
        // are copied into hash sets and each key must pass both sets, after an instanceof Store
        // check.
        if (stores == null && products == null) {
            return getTotalDetailedAmount(dateAt);
        } else if (stores == null) {
            return getTotalDetailedAmountForProducts(dateAt, products);
        } else if (products == null) {
            return getTotalDetailedAmountForStores(dateAt, stores);
        } else {
            AmountMap<StoreProductPair, BigDecimal> amountByStoreProduct = AmountMap.newInstance();
            stores = Sets.newHashSet(stores);
            products = Sets.newHashSet(products);
            for (Pair<Account, Product> storeProductPair : transactionsByAccountProduct.getKeySet()) {
                if (storeProductPair.getFirst() instanceof Store && stores.contains(storeProductPair.getFirst()) &&
                    products.contains(storeProductPair.getSecond())) {
                    BigDecimal amount = transactionsByAccountProduct.getTotalAmount(storeProductPair, dateAt);
                    amountByStoreProduct.add(new StoreProductPair((Store) storeProductPair.getFirst(),
                        storeProductPair.getSecond()), amount);
                }
            }
            return amountByStoreProduct;
        }
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSum(Date dateAt) {
        // Keeps keys whose account is a store and adds the money total under a (store, product)
        // pair.
        AmountMap<StoreProductPair, BigDecimal> sumByProduct = AmountMap.newInstance();
        for (Pair<Account, Product> wrapper : transactionsByAccountProduct.getKeySet()) {
            Account account = wrapper.getFirst();
            if (account.isStore()) {
                BigDecimal sum = transactionsByAccountProduct.getTotalSum(wrapper, dateAt);
                sumByProduct.add(new StoreProductPair((Store) account, wrapper.getSecond()), sum);
            }
        }
        return sumByProduct;
    }

    /**
     * Like the amount version, but it checks instanceof Store and builds the pair directly from
     * the view key.
     */
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSumForStores(Date dateAt, Collection<Store> stores) {
        AmountMap<StoreProductPair, BigDecimal> sumByProduct = AmountMap.newInstance();
        stores = CollectionsUtil.optimizeForContains(stores);
        for (Pair<Account, Product> pair : transactionsByAccountProduct.getKeySet()) {
            Account account = pair.getFirst();
            if (account instanceof Store && stores.contains(account)) {
                BigDecimal sum = transactionsByAccountProduct.getTotalSum(pair, dateAt);
                sumByProduct.add(new StoreProductPair(pair), sum);
            }
        }
        return sumByProduct;
    }

    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSumForProducts(Date dateAt, Collection<Product> products) {
        AmountMap<StoreProductPair, BigDecimal> sumByProduct = AmountMap.newInstance();
        products = CollectionsUtil.optimizeForContains(products);
        for (Pair<Account, Product> pair : transactionsByAccountProduct.getKeySet()) {
            Product product = pair.getSecond();
            if (products.contains(product)) {
                BigDecimal sum = transactionsByAccountProduct.getTotalSum(pair, dateAt);
                sumByProduct.add(new StoreProductPair((Store) pair.getFirst(), pair.getSecond()), sum);
            }
        }
        return sumByProduct;
    }

    @Override
    public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSumByStoresProducts(
        Date dateAt, @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
        // Same dispatch on null filters as getTotalDetailedAmountByStoresProducts, with money
        // totals instead of amounts.
        if (stores == null && products == null) {
            return getTotalDetailedSum(dateAt);
        } else if (stores == null) {
            return getTotalDetailedSumForProducts(dateAt, products);
        } else if (products == null) {
            return getTotalDetailedSumForStores(dateAt, stores);
        } else {
            AmountMap<StoreProductPair, BigDecimal> sumsByStoreProduct = AmountMap.newInstance();
            stores = Sets.newHashSet(stores);
            products = Sets.newHashSet(products);
            for (Pair<Account, Product> storeProductPair : transactionsByAccountProduct.getKeySet()) {
                if (storeProductPair.getFirst() instanceof Store && stores.contains(storeProductPair.getFirst()) &&
                    products.contains(storeProductPair.getSecond())) {
                    BigDecimal sum = transactionsByAccountProduct.getTotalSum(storeProductPair, dateAt);
                    sumsByStoreProduct.add(new StoreProductPair(storeProductPair), sum);
                }
            }
            return sumsByStoreProduct;
        }
    }

    @Override
    public AmountMap<StoreProductPair, ProductValue> getTotalGroupedProductValues(
        Date dateAt, @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
        // ProductValue.VECTOR_SPACE tells the map how to add ProductValue entries. For each store
        // key that passes the optional filters, amount, sum and NDS sum are read separately from
        // the account-product view at the same dateAt and combined into one ProductValue. Null
        // stores or products mean no filter, and the given collections are searched as passed.
        AmountMap<StoreProductPair, ProductValue> result = AmountMap.newInstance(ProductValue.VECTOR_SPACE);
        for (Pair<Account, Product> storeProductPair : transactionsByAccountProduct.getKeySet()) {
            if (storeProductPair.getFirst() instanceof Store &&
                (stores == null || stores.contains(storeProductPair.getFirst())) &&
                (products == null || products.contains(storeProductPair.getSecond()))) {
                BigDecimal amount = transactionsByAccountProduct.getTotalAmount(storeProductPair, dateAt);
                BigDecimal sum = transactionsByAccountProduct.getTotalSum(storeProductPair, dateAt);
                BigDecimal sumNds = transactionsByAccountProduct.getTotalSumNds(storeProductPair, dateAt);
                ProductValue productValue = new ProductValue(sum, amount, sumNds);
                result.add(new StoreProductPair(storeProductPair), productValue);
            }
        }
        return result;
    }

    @Override
    public AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSum(Date dateAt) {
        AmountMap<AccountCounteragentPair, BigDecimal> r = AmountMap.newInstance();
        for (Pair<Account, User> pair : transactionsByAccountUser.getKeySet()) {
            // Случай, когда counteragent = null, ни к какой аналитике не относится
            // и не включается в выборку (см. BY_ACCOUNT_USER).
            BigDecimal totalSum = transactionsByAccountUser.getTotalSum(pair, dateAt);
            r.add(new AccountCounteragentPair(pair), totalSum);
        }
        return r;
    }

    @Override
    public AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(Date dateAt) {
        AmountMap<AccountDepartmentCounteragentKey, BigDecimal> r = AmountMap.newInstance();
        // No filter: one entry per triple key in the view, holding its total at dateAt.
        for (AccountDepartmentCounteragentKey key : transactionsByAccountDepartmentCounteragent.getKeySet()) {
            BigDecimal totalSum = transactionsByAccountDepartmentCounteragent.getTotalSum(key, dateAt);
            r.add(key, totalSum);
        }
        return r;
    }

    @Override
    public AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(
        @NotNull Date dateAt, @Nullable Collection<Account> accounts,
        @Nullable Collection<DepartmentEntity> departments, @Nullable Collection<User> counteragents) {
        AmountMap<AccountDepartmentCounteragentKey, BigDecimal> r = AmountMap.newInstance();
        for (AccountDepartmentCounteragentKey key : transactionsByAccountDepartmentCounteragent.getKeySet()) {
            // Each null collection is a wildcard. Otherwise the key's account, department and
            // counteragent must each be in the matching collection.
            if ((accounts == null || accounts.contains(key.getAccount())) &&
                (departments == null || departments.contains(key.getDepartment())) &&
                (counteragents == null || counteragents.contains(key.getCounteragent()))) {
                BigDecimal totalSum = transactionsByAccountDepartmentCounteragent.getTotalSum(key, dateAt);
                r.add(key, totalSum);
            }
        }
        return r;
    }

    @Override
    public AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSumByDepartments(
        @NotNull Date dateAt, @Nullable Collection<DepartmentEntity> departments) {
        // Null departments fall back to the pair totals, which ignore departments. Otherwise,
        // triples in the departments are folded onto their (account, counteragent) pair, so add
        // sums them across departments: (A, D1, U) = 10 and (A, D2, U) = 5 with departments {D1,
        // D2} give (A, U) = 15.
        if (departments == null) {
            return getTotalGroupedDetailedSum(dateAt);
        } else {
            AmountMap<AccountCounteragentPair, BigDecimal> amountMap = AmountMap.newInstance();
            Iterable<AccountDepartmentCounteragentKey> keys = Iterables.filter(transactionsByAccountDepartmentCounteragent.getKeySet(),
                    Predicates.compose(Predicates.in(departments), AccountDepartmentCounteragentKey.FUNCTION_DEPARTMENT));
            for (AccountDepartmentCounteragentKey key : keys) {
                BigDecimal amount = transactionsByAccountDepartmentCounteragent.getTotalSum(key, dateAt);
                amountMap.add(AccountCounteragentPair.create(key.getAccount(), key.getCounteragent()), amount);
            }
            return amountMap;
        }
    }

    @Override
    public AmountMap<User, BigDecimal> getTotalGroupedSum(Date dateAt, Account account) {
        AmountMap<User, BigDecimal> amountByUser = AmountMap.newInstance();
        for (Pair<Account, User> pair : transactionsByAccountUser.getKeySet()) {
            User counteragent = pair.getSecond();
            // Keys are matched by account reference, and keys without a counteragent are skipped.
            if (pair.getFirst() == account && counteragent != null) {
                BigDecimal amount = transactionsByAccountUser.getTotalSum(pair, dateAt);
                amountByUser.add(counteragent, amount);
            }
        }
        return amountByUser;
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt, User user) {
        AmountMap<Account, BigDecimal> amountByAccount = AmountMap.newInstance();
        for (Pair<Account, User> pair : transactionsByAccountUser.getKeySet()) {
            Account account = pair.getFirst();
            // The counteragent is matched by reference, and keys without an account are skipped.
            if (pair.getSecond() == user && account != null) {
                BigDecimal amount = transactionsByAccountUser.getTotalSum(pair, dateAt);
                amountByAccount.add(account, amount);
            }
        }
        return amountByAccount;
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt) {
        AmountMap<Account, BigDecimal> amountMap = AmountMap.newInstance();
        // One entry per account key in the account view, holding its total at dateAt.
        for (Account account : transactionsByAccount.getKeySet()) {
            BigDecimal amount = transactionsByAccount.getTotalSum(account, dateAt);
            amountMap.add(account, amount);
        }
        return amountMap;
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt, Collection<Account> accounts) {
        AmountMap<Account, BigDecimal> amountMap = AmountMap.newInstance();
        // Predicates.in keeps only view keys that are in the given accounts; an account that is
        // not in the view's key set gets no entry.
        for (Account account : Iterables.filter(transactionsByAccount.getKeySet(), Predicates.in(accounts))) {
            BigDecimal amount = transactionsByAccount.getTotalSum(account, dateAt);
            amountMap.add(account, amount);
        }
        return amountMap;
    }

    /**
     * Возвращает сгруппированный оборот по указанным полям.<br> Метод может обращаться к сырым
     * транзакциям или к индексам транзакций. Если группировка или фильтры затрагивают поля
     * встречной части ({@link GroupField#isCounterPart}), происходит обращение к сырым
     * транзакциям и это может быть медленно.
     *
     * @param dateFrom    Дата/время начала интервала
     * @param dateTo      Дата/время конца интервала
     * @param filters     Фильтры/ограничения
     * @param groupFields Список полей по которым нужно сгруппировать. Можно указать пустой список.
     * @param valueField  Значение
     */
    @NotNull
    @Override
    public <TValue> AmountMap<GroupKey, TValue> getTurnoverGroupedValue(
        @NotNull Date dateFrom,
        @NotNull Date dateTo,
        @NotNull Map<GroupField, Collection<? extends PersistedEntity>> filters,
        @NotNull Collection<GroupField> groupFields,
        @NotNull ValueField valueField
    ) {

        // Separate filters to field that have indexes and fields that does not have indexes
        final Map<GroupField, Collection<? extends PersistedEntity>> indexFilters = new EnumMap<>(GroupField.class);
        // indexFilters starts as a copy of all filters and then loses every counterpart field.
        // What remains are the fields the group-key view can test on its keys.
        indexFilters.putAll(filters);
        indexFilters.keySet().removeIf(GroupField::isCounterPart);
        final Map<GroupField, Collection<? extends PersistedEntity>> rawFilters = new EnumMap<>(GroupField.class);
        rawFilters.putAll(filters);
        // rawFilters is the full filter map minus the index filters, which leaves exactly the
        // counterpart-field filters; these can only be tested on individual wrappers.
        rawFilters.keySet().removeAll(indexFilters.keySet());

        // Every filter with a non-null value collection is type-checked before any key is read.
        // The message supplier formats the dates and arguments only if a check fails.
        for (Map.Entry<GroupField, Collection<? extends PersistedEntity>> entry : filters.entrySet()) {
            GroupField filterField = entry.getKey();
            Collection<? extends PersistedEntity> filterValues = entry.getValue();
            if (filterValues != null) {
                validateFilterValues(filterField, filterValues,
                        () -> String.format("%s..%s, %s, %s",
                            DateUtils.DATETIME_ISO_FORMAT.format(dateFrom),
                            DateUtils.DATETIME_ISO_FORMAT.format(dateTo),
                            filters,
                            groupFields));
            }
        }

        // Select keys using filters
        Stream<GroupKey> keyStream = transactionsByGroupKey.getKeySet().stream();
        // Each index filter adds one more lazy stage to the key stream, and a key must pass every
        // stage. Nothing is evaluated until one of the forEach calls below. Example: filters on
        // account {A} and department {D1} keep only keys whose account is A and whose department
        // is D1.
        for (Map.Entry<GroupField, Collection<? extends PersistedEntity>> entry : indexFilters.entrySet()) {
            GroupField filterField = entry.getKey();
            Collection<? extends PersistedEntity> filterValues = entry.getValue();
            keyStream = keyStream.filter(gk -> filterValues.contains(filterField.getValue(gk)));
        }

        // The value field supplies the group that tells AmountMap how to add and subtract TValue.
        AmountMap<GroupKey, TValue> amountMap = AmountMap.newInstance(valueField.<TValue>getResultGroup());

        // Check is groupFields has field comprising counterpart (account to) or filters non included in result key
        if (groupFields.stream().anyMatch(GroupField::isCounterPart) || !rawFilters.isEmpty()) {
        // Reiterate over raw transaction
            keyStream.forEach(indexKey -> {
                // Raw path, taken when a group field or filter refers to the counterpart. For each
                // surviving key, the wrappers dated between dateFrom, which is included, and
                // dateTo are read. Each wrapper is tested against every counterpart filter, and a
                // wrapper that passes adds its value under a partial key built from the wrapper
                // for groupFields.
                transactionsByGroupKey
                        .searchRange(indexKey, IntervalCriteria.betweenIncludingLower(dateFrom, dateTo))
                        .stream()
                        .forEach(tr -> {
                            // Has transaction non used filters?
                            boolean include = true;
                            for (Map.Entry<GroupField, Collection<? extends PersistedEntity>> entry : rawFilters.entrySet()) {
                                GroupField filterField = entry.getKey();
                                Collection<? extends PersistedEntity> filterValues = entry.getValue();
                                // A wrapper whose counterpart value is not in any one filter's
                                // value collection is excluded; one failing filter is enough.
                                if (!filterValues.contains(filterField.getValue(tr))) {
                                    include = false;
                                }
                            }
                            if (include) {
                                // Create key and accumulate value
                                GroupKey partialKey = GroupKey.newPartialKey(groupFields, tr);
                                amountMap.add(partialKey, valueField.<TValue>getValue(tr));
                            }
                        });
            });
        } else {
            // Use index totals to get value bounds
            keyStream
                    .forEach(indexKey -> {
                        // Index path, which reads no transaction. Each key's turnover is its
                        // running total at dateTo minus its running total at dateFrom, and keys
                        // that fold onto the same partial key accumulate. Example: totals 150 at
                        // dateTo and 40 at dateFrom give 110; a second key on the same partial key
                        // with 30 and 10 raises it to 130.
                        GroupKey partialKey = indexKey.toPartialKey(groupFields);

                        // Fill head value
                        amountMap.add(partialKey,
                                valueField.<TValue>getTotalValue(transactionsByGroupKey, indexKey, dateTo));

                        // Fill tail value (with negative sign)
                        amountMap.subtract(partialKey,
                                valueField.<TValue>getTotalValue(transactionsByGroupKey, indexKey, dateFrom));
                    });
        }

        return amountMap;
    }

    /**
     * Проверяет, что типы данных для фильтрации соответствуют полю фильтра. Если данные не соответствуют, то вызывает исключение.
     * @param filterField поле фильтра
     * @param filterValues значения фильтрации
     * @param methodArgsMessageSupplier текстовое представление параметров метода для включения в текст исключения
     * @throws RestoException если типы данных не соответствуют.
     */
    private void validateFilterValues(@NotNull final GroupField filterField,
                                      @NotNull final Collection<? extends PersistedEntity> filterValues,
                                      @NotNull final Supplier<String> methodArgsMessageSupplier) {
        // Collects every value that is not an instance of the field's data type. A failure reports
        // the expected type, the class of the first bad value, all bad values and the caller's
        // argument text, which the supplier builds only at that point.
        final Collection<? extends PersistedEntity> badFilterValues = filterValues.stream()
                .filter(entity -> !filterField.getDataType().isInstance(entity))
                .collect(Collectors.toList());
        if (!badFilterValues.isEmpty()) {
            throw RestoException.format("Some filter values have not supported type. " +
                            "Expected type: %s, actual: %s, bad values: %s, all method parameters: %s",
                    filterField.getDataType().getName(),
                    badFilterValues.iterator().next().getClass().getName(),
                    badFilterValues,
                    methodArgsMessageSupplier.get());
        }
    }

    @Override
    public AmountMap<Account, BigDecimal> getTotalGroupedSumForDepartments(
        @NotNull Date dateAt, @NotNull Collection<DepartmentEntity> departments) {
        AmountMap<Account, BigDecimal> amountMap = AmountMap.newInstance();
        // Triples in the departments are folded onto their account, so an account's entry sums all
        // of its counteragents in the matching departments.
        Iterable<AccountDepartmentCounteragentKey> keys = Iterables.filter(
                transactionsByAccountDepartmentCounteragent.getKeySet(),
                Predicates.compose(Predicates.in(departments), AccountDepartmentCounteragentKey.FUNCTION_DEPARTMENT));
        for (AccountDepartmentCounteragentKey key : keys) {
            BigDecimal amount = transactionsByAccountDepartmentCounteragent.getTotalSum(key, dateAt);
            amountMap.add(key.getAccount(), amount);
        }
        return amountMap;
    }

    @Override
    public AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateAt) {
        AmountMap<Product, BigDecimal> amountMap = AmountMap.newInstance();
        // One entry per product key; the product view holds store accounts only.
        for (Product product : transactionsByProduct.getKeySet()) {
            BigDecimal amount = transactionsByProduct.getTotalSum(product, dateAt);
            amountMap.add(product, amount);
        }
        return amountMap;
    }

    @Override
    public AmountMap<User, BigDecimal> getTotalGroupedByUserSum(Date dateAt) {
        AmountMap<User, BigDecimal> amountMap = AmountMap.newInstance();
        // One entry per user key in the user view.
        for (User user : transactionsByUser.getKeySet()) {
            BigDecimal amount = transactionsByUser.getTotalSum(user, dateAt);
            amountMap.add(user, amount);
        }
        return amountMap;
    }

    @Override
    public TransactionsDao getLazyDao() {
        // All data is already in memory, so this DAO also serves as its own lazy variant.
        return this;
    }

    @Override
    public BigDecimal getTotalAmount(Date dateAt, Product product) {
        // Adds up the per-store amounts that getTotalGroupedAmount returns for the product.
        return getTotalGroupedAmount(dateAt, product).sumOfItems();
    }

    /**
     * @param dateAt Дата, на которую выполняется расчет
     * @param store  Магазин
     * @param product Продукт
     */
    @Override
    public BigDecimal getTotalAmount(Date dateAt, @NotNull Store store, @NotNull Product product) {
        // The trace message is formatted only when trace logging is on.
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("getTotalAmount(%s, %s, %s)", dateAt, store, product));
        }
        return transactionsByAccountProduct.getTotalAmount(new Pair<>(store, product), dateAt);
    }

    @Override
    @NotNull
    public AmountMap<Product, BigDecimal> getTotalAmountTurnover(
            @NotNull final Date dateFrom,
            @NotNull final Store store,
            @NotNull final Collection<Product> products) {
        // For each product, the total at DateUtils.MAX_DATE minus the total at dateFrom gives the
        // movement from dateFrom onward. Example: 12 at MAX_DATE and 8 at dateFrom give 4. An
        // empty product collection gives an empty map.
        final AmountMap<Product, BigDecimal> result = AmountMap.newInstance();
        products.forEach(product -> {
            result.add(product, getTotalAmount(DateUtils.MAX_DATE, store, product));
            result.subtract(product, getTotalAmount(dateFrom, store, product));
        });
        return result;
    }

    @Override
    @NotNull
    public AmountMap<Product, BigDecimal> getTotalAmountTurnover(
            @NotNull final Date dateFrom,
            @NotNull final Store store){
        // The same difference for all products of the store at once: the grouped map at MAX_DATE,
        // with the map at dateFrom subtracted key by key.
        return getTotalGroupedAmount(DateUtils.MAX_DATE, store)
                .subtractAll(getTotalGroupedAmount(dateFrom, store));
    }

    @NotNull
    @Override
    public DocumentTransactionsInfo getDocumentTransactionsInfo(@NotNull Guid documentId, @NotNull Set<Guid> itemIds) {
        // The document is fetched with getStrict by id, and its incoming date seeds the result.
        final AbstractDocument doc = entityManager.getStrict(AbstractDocument.class, documentId);
        final DocumentTransactionsInfo transactionsInfo = new DocumentTransactionsInfo(doc.getDateTimeIncoming());

            final List<AccountingTransaction> transactions =
                    transactionsByDocumentId.getElements(documentId).getElements();
            // An empty itemIds set selects every transaction of the document; otherwise only
            // transactions whose item id is in the set are selected.
            for (final AccountingTransaction tr : transactions)
                if (itemIds.isEmpty() || itemIds.contains(tr.getDocumentItemId())) {
                    // own sum and amount goes to accounting to part
                    processDocumentTransaction(transactionsInfo, tr, AccountingTransaction.PartType.TO);
                    // opposite sum, amount with reversed side goes to accounting from part
                    processDocumentTransaction(transactionsInfo, tr, AccountingTransaction.PartType.FROM);
                }
        return transactionsInfo;
    }

    private static void processDocumentTransaction(
            @NotNull final DocumentTransactionsInfo transactionsInfo,
            @NotNull final AccountingTransaction transaction,
            @NotNull final AccountingTransaction.PartType partType) {
        // Reads the part for the requested side and passes its account, product and amount to the
        // overload, together with the part type and the transaction's sum and NDS sum, which are
        // the same for both sides.
        final AccountingTransactionPart part = transaction.getPart(partType);
        processDocumentTransaction(
                transactionsInfo,
                part.getAccount(), part.getProduct(), part.getAmount(),
                transaction.getSum(), transaction.getSumNds(), partType);
    }

    /**
     * Adds the raw transaction to the id views, and to the order view if it is an order payment.
     * It then creates a from wrapper and a to wrapper, records both by id for later removal, and
     * adds both to every wrapper view. Adding the same id again replaces the wrappers recorded in
     * the maps.
     */
    private void addToIndexes(AccountingTransaction tr) {
        for (DefaultIndexedView<AccountingTransaction, ?, Date, Guid> view : indexes) {
            view.add(tr);
        }
        if (tr instanceof OrderPaymentTransaction) {
            transactionsByOrderId.add((OrderPaymentTransaction) tr);
        }

        TransactionWrapper wrapperFrom = new TransactionWrapperImpl(tr, false);
        TransactionWrapper wrapperTo = new TransactionWrapperImpl(tr, true);

        wrappersFrom.put(tr.getId(), wrapperFrom);
        wrappersTo.put(tr.getId(), wrapperTo);

        for (TransactionIndexedView<?> view : wrapperIndexes) {
            view.add(wrapperFrom);
            view.add(wrapperTo);
        }
    }

    /**
     * Side wrapper with no real transaction behind it; setInitialBalance uses it to carry a base
     * balance into the wrapper views. It answers only its part, signed sums, department, cash-flow
     * category and conception. Type, secondary part, id, date, counterparts, the transaction
     * itself and the setters throw UnsupportedOperationException.
     */
    private static class TransactionStub extends AbstractTransactionWrapper {

        @NotNull
        private final AccountingTransactionPart part;
        @NotNull
        private final BigDecimal sum;
        @NotNull
        private final BigDecimal sumNds;
        @Nullable
        private final DepartmentEntity department;
        @Nullable
        private final CashFlowCategory cashFlowCategory;
        @Nullable
        private final Conception conception;

        private TransactionStub(boolean toFlag, @NotNull AccountingTransactionPart part, @NotNull BigDecimal sum,
                @NotNull BigDecimal sumNds, @Nullable DepartmentEntity department,
                @Nullable CashFlowCategory cashFlowCategory, @Nullable Conception conception) {
            super(toFlag);
            this.part = part;
            this.sum = sum;
            this.sumNds = sumNds;
            this.department = department;
            this.cashFlowCategory = cashFlowCategory;
            this.conception = conception;
        }

        @NotNull
        @Override
        public TransactionType getType() {
            throw new UnsupportedOperationException();
        }

        @Nullable
        @Override
        public DepartmentEntity getDepartment() {
            return department;
        }

        @Nullable
        @Override
        public CashFlowCategory getCashFlowCategory() {
            return cashFlowCategory;
        }

        @Nullable
        @Override
        public Conception getConception() {
            return conception;
        }

        @NotNull
        @Override
        public AccountingTransactionPart getTransactionPart() {
            return part;
        }

        @NotNull
        @Override
        public AccountingTransactionPart getSecondaryPart() {
            throw new UnsupportedOperationException();
        }

        @NotNull
        @Override
        public BigDecimal getSum() {
            // The to side reports the stored sum and the from side reports its negation: a stored
            // 100 gives 100 for toFlag true and -100 for false. setInitialBalance builds only
            // to-side stubs.
            return isToFlag() ? sum : sum.negate();
        }

        @Override
        public void setSum(@NotNull BigDecimal newSum) {
            throw new UnsupportedOperationException();
        }

        @NotNull
        @Override
        public BigDecimal getSumNds() {
            // The NDS sum follows the same sign rule as the sum.
            return isToFlag() ? sumNds : sumNds.negate();
        }

        @Override
        public void setSumNds(@NotNull BigDecimal newSum) {
            throw new UnsupportedOperationException();
        }

        @NotNull
        @Override
        public Guid getId() {
            throw new UnsupportedOperationException();
        }

        @NotNull
        @Override
        public Collection<TransactionWrapper> getCounterParts() {
            throw new UnsupportedOperationException();
        }

        @NotNull
        @Override
        public AccountingTransaction get() {
            throw new UnsupportedOperationException();
        }

        @NotNull
        @Override
        public Date getDate() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Runs on entity load and passes every AccountingTransaction held by the entity manager
     * through addToIndexes.
     */
    private class TransactionLoadListener implements Runnable {

        @Override
        public void run() {
            Collection<AccountingTransaction> transactions = entityManager.getAll(AccountingTransaction.class);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Indexing %d transactions", transactions.size()));
            }
            for (AccountingTransaction transaction : transactions) {
                addToIndexes(transaction);
            }
            LOG.debug("Indexing completed");
        }

    }

    /**
     * Keeps each write-off cost aggregate equal to the sum and to-amount of its write-off
     * transactions. Values are added on create and after an update, and subtracted before an
     * update and on delete, so an update takes out the old values and puts in the new ones.
     */
    private class SummarizeTransactionEventListener implements ObjectEventListener<AccountingTransaction> {

        @Override
        public void onCreated(AccountingTransaction entity) {
            updateSessionSumIfNeeded(entity, false);
        }

        @Override
        public void onUpdating(AccountingTransaction entity) {
            updateSessionSumIfNeeded(entity, true);
        }

        @Override
        public void onUpdated(AccountingTransaction entity) {
            updateSessionSumIfNeeded(entity, false);
        }

        @Override
        public void onDeleted(AccountingTransaction entity) {
            updateSessionSumIfNeeded(entity, true);
        }

        /**
         * Only write-off transactions with a session id and a product on the to part are
         * summarized. The key is the session, the start of the transaction's day, the from account
         * cast to Store, the to product and the produced product size, so transactions that share
         * all five share one aggregate.
         */
        private void updateSessionSumIfNeeded(AccountingTransaction tr, boolean negate) {
            if (tr instanceof ProductWriteoffTransaction &&
                tr.getSessionId() != null && tr.getToPart().getProduct() != null) {
                ATransactionSumSessionKey key = new ATransactionSumSessionKey(tr.getSessionId(),
                        DateUtils.toStartOfTheDay(tr.getDate()),
                        (Store) tr.getAccountFrom(),
                        tr.getProductTo(),
                        ((ProductWriteoffTransaction) tr).getProducedProductSize());
                ATransactionSumSession cost = productWriteoffCostSession.getUniqueElement(key);
                // No aggregate yet. When subtracting, this means the transaction was never
                // summarized: that throws when strict validation of transaction sums is on and
                // otherwise only logs a warning. When adding, a new aggregate with the
                // transaction's sum and to-amount is created and saved.
                if (cost == null) {
                    if (negate) {
                        boolean strict = RestoServiceLocator.get(RestoProperties.class).isDbStrictValidationOfTransactionSums();
                        String message = String.format(
                            "Transaction is not indexed in '%s' (db-strict-validation-of-transaction-sums=%s): %s",
                            productWriteoffCostSession.getName(), strict, tr);
                        if (strict) {
                            throw Exceptions.illegalState(message);
                        } else {
                            LOG.warn(message, Exceptions.illegalState(message));
                        }
                    } else {
                        cost = new ATransactionSumSession(Guid.next(), key, tr.getSum(), tr.getAmountTo());
                        cost.save();
                    }
                } else {
                    // Existing aggregate: the date is set to the start of the transaction's day,
                    // and sum and to-amount move by the transaction's values. Example: an
                    // aggregate at 30 and 3, with a transaction updated from 10 and 1 to 12 and 1,
                    // goes to 20 and 2 on updating, then to 32 and 3 on updated.
                    cost.setDate(DateUtils.toStartOfTheDay(tr.getDate()));
                    if (negate) {
                        cost.setSum(cost.getSum().subtract((tr.getSum())));
                        cost.setAmountTo(cost.getAmountTo().subtract((tr.getAmountTo())));
                    } else {
                        cost.setSum(cost.getSum().add((tr.getSum())));
                        cost.setAmountTo(cost.getAmountTo().add((tr.getAmountTo())));
                    }
                }
                // The trace line allows for a null aggregate, which can only reach this point on
                // the subtracting path.
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("updateSessionSumIfNeeded(%5s, tr.sum = %s, tr.amountTo = %s, " +
                        "cost.sum = %s, cost.amountTo = %s), %s, %s",
                        negate, tr.getSum(), tr.getAmountTo(),
                        cost != null ? cost.getSum() : null, cost != null ? cost.getAmountTo() : null, tr, cost));
                }
            }
        }

    }

    /**
     * Keeps every view in step with the stored transactions: a transaction is added on create,
     * removed before an update and added again after it, and removed on delete. Removing before
     * the change means removal uses the same values the transaction was added under.
     */
    private class IndexTransactionEventListener implements ObjectEventListener<AccountingTransaction> {

        @Override
        public void onCreated(AccountingTransaction entity) {
            addToIndexes(entity);
        }

        @Override
        public void onUpdating(AccountingTransaction entity) {
            removeFromIndexes(entity);
        }

        @Override
        public void onUpdated(AccountingTransaction entity) {
            addToIndexes(entity);
        }

        @Override
        public void onDeleted(AccountingTransaction entity) {
            removeFromIndexes(entity);
        }

        /**
         * Removes the raw transaction from the id views and the order view, then takes both
         * wrappers out of the id maps and removes them from every wrapper view. A view that did
         * not hold the element, or a wrapper absent for either side, throws an illegal-state
         * exception naming what was absent.
         */
        private void removeFromIndexes(AccountingTransaction tr) {
            for (DefaultIndexedView<AccountingTransaction, ?, Date, Guid> view : indexes) {
                remove(view, tr);
            }
            if (tr instanceof OrderPaymentTransaction) {
                remove(transactionsByOrderId, (OrderPaymentTransaction) tr);
            }

            TransactionWrapper wrapperFrom = wrappersFrom.remove(tr.getId());
            TransactionWrapper wrapperTo = wrappersTo.remove(tr.getId());
            if (wrapperTo != null && wrapperFrom != null) {
                for (TransactionIndexedView<?> view : wrapperIndexes) {
                    remove(view, wrapperFrom);
                    remove(view, wrapperTo);
                }
            } else {
                throw Exceptions.illegalState(
                    "Transaction is not indexed (wrappers not present: %s): %s",
                    Arrays.asList(
                        wrapperFrom == null ? "'from'" : "",
                        wrapperTo == null ? "'to'" : ""
                    ),
                    tr);
            }
        }

        /**
         * view.remove reports whether the element was there. A false result throws with the view's
         * name, so an unindexed transaction is reported instead of passing silently.
         */
        private <T> void remove(DefaultIndexedView<T, ?, ?, ?> view, T tr) {
            boolean exists = view.remove(tr);
            if (!exists) {
                throw Exceptions.illegalState(
                    "Transaction is not indexed in '%s': %s", view.getName(), tr);
            }
        }

    }

}
