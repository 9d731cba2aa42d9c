package resto.back.accounting.dao;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentTransactionsInfo;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.ProductValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.Functions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

public abstract class AbstractTransactionsDao implements TransactionsDao {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected EntityManager entityManager;

    protected AbstractTransactionsDao(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval,
                                                              StoreProductPair storeProduct,
                                                              SortOrder sortOrder) {
        // Convenience overloads unpack the pair and delegate to the store and product variants.
        return selectRange(dateInterval, storeProduct.getStore(), storeProduct.getProduct(), sortOrder);
    }

    @Override
    public BigDecimal getTotalSum(Date dateAt, StoreProductPair storeProduct) {
        return getTotalSum(dateAt, storeProduct.getStore(), storeProduct.getProduct());
    }

    @Override
    public BigDecimal getTotalAmount(Date dateAt, StoreProductPair storeProduct) {
        return getTotalAmount(dateAt, storeProduct.getStore(), storeProduct.getProduct());
    }

    @Override
    public Collection<AccountingTransaction> getByDocument(AbstractDocument<?> document) {
        return getByDocumentId(document.getId());
    }

    @Override
    public Collection<CafeSessionTransaction> getBySessionIds(Collection<Guid> sessionIds) {
        //noinspection unchecked
        return (Collection) getBySessionIds(CafeSessionTransaction.class, sessionIds);
    }

    /**
     * Выполняет слияние и сортировку отсортированных по дате транзакций.
     * <p/>
     * Данный метод делит итератор на группы транзакций одного дня, внутри каждой группы
     * объединяет составные транзакции и сортирует их, после чего создает результирующий
     * итератор посредством сцепления отсортированных групп.
     *
     * @param wrappersSortedByDate транзакции, отсортированные по дате
     * @param dateSortOrder        порядок сортировки
     * @return итератор объединенных и отсортированных транзакций
     */
    protected static Iterator<TransactionWrapper> mergeAndSort(
            final Iterator<TransactionWrapper> wrappersSortedByDate,
            final SortOrder dateSortOrder) {
        // Группируем transactionWrapper'ы по дате
        final Iterator<List<TransactionWrapper>> wrappersGroupedByDate =
                CollectionsUtil.groupingIterator(
                        wrappersSortedByDate,
                        TransactionWrapper.FUNCTION_DATE);
        // Внутри группы объединяем транзакции и сортируем.
        final Ordering<TransactionWrapper> comparator =
                dateSortOrder == SortOrder.ASCENDING ?
                        TransactionWrapper.TRANSACTION_WRAPPER_ORDERING
                        : TransactionWrapper.TRANSACTION_WRAPPER_REVERSE_ORDERING;
        // Merging runs per day because the grouping key is the wrapper date; a zero income from
        // another day with the same document and product is never joined.
        final Iterator<List<TransactionWrapper>> wrappersByDateProcessed = Iterators.transform(
                wrappersGroupedByDate,
                wrappersFromSameDate -> {
                    final List<TransactionWrapper> mergedWrappers =
                            mergeCompositeTransactions(wrappersFromSameDate);
                    // Sorting happens after merging, so aggregated wrappers are ordered by the
                    // same comparator as the rest; days keep the order of the input iterator.
                    mergedWrappers.sort(comparator);
                    return mergedWrappers;
                }
        );
        // Сцепляем группы обратно в один итератор.
        return CollectionsUtil.ungroupingIterator(wrappersByDateProcessed);
    }

    /**
     * Объединяет составные транзакции прихода.
     * <p/>
     * Метод ищет приходы на склад с нулевым количеством и присоединяет их к приходу
     * того же документа и товара.
     * <p/>
     * NOTE: метод должен вызываться только для транзакций из одного дня.
     *
     * @param transactionWrappersFromSameDate транзкции из одного дня
     * @return транзакции, в которых нулевые приходы объединены с парными приходами
     */
    protected static List<TransactionWrapper> mergeCompositeTransactions(
            List<TransactionWrapper> transactionWrappersFromSameDate) {
        // Zero-amount store incomes are held back by document and product so each can be attached
        // to the non-zero income of the same pair; an ArrayListMultimap keeps duplicates and their
        // original order.
        final Multimap<IncomeKey, TransactionWrapper> zeroIncomesByKey = ArrayListMultimap.create();
        final List<TransactionWrapper> mergedTransactions =
                Lists.newArrayListWithExpectedSize(transactionWrappersFromSameDate.size());
        for (final TransactionWrapper wrapper : transactionWrappersFromSameDate) {
            // Only store incomes with a zero amount are treated as attachable parts; cost
            // corrections are left as ordinary entries even when their amount is zero.
            if (wrapper.isStoreIncome() && wrapper.getAmount().signum() == 0
                    && wrapper.getType() != TransactionType.STORE_COST_CORRECTION) {
                zeroIncomesByKey.put(new IncomeKey(wrapper), wrapper);
            } else {
                mergedTransactions.add(wrapper);
            }
        }
        // An index loop is used so the entry at the same position can be replaced in place,
        // keeping the order of the non-zero transactions unchanged.
        for (int i = 0; i < mergedTransactions.size(); i++) {
            final TransactionWrapper wrapper = mergedTransactions.get(i);
            // Every store income with a matching key takes all pending zero incomes; removeAll
            // empties that key, so a second income of the same document and product gets none.
            if (wrapper.isStoreIncome()) {
                final Collection<TransactionWrapper> zeroIncomes =
                        zeroIncomesByKey.removeAll(new IncomeKey(wrapper));
                if (!zeroIncomes.isEmpty()) {
                    // The zero incomes stop being separate entries and travel inside the
                    // aggregated wrapper, so the list shrinks by their count.
                    mergedTransactions.set(i, new AggregatedTransactionWrapper(wrapper, zeroIncomes));
                }
            }
        }
        // Нулевые приходы без парной транзакции добавляем в конец как есть.
        mergedTransactions.addAll(zeroIncomesByKey.values());
        // Example: for one document and product, a day of [income 5, income 0, writeoff 3] becomes
        // [aggregate(income 5 + zero income), writeoff 3].
        return mergedTransactions;
    }

    public static BigDecimal totalAmount(Iterator<? extends TransactionWrapper> wrappers) {
        return Functions.sum(wrappers, TransactionWrapper.FUNCTION_AMOUNT);
    }

    public static BigDecimal totalSum(Iterator<? extends TransactionWrapper> wrappers) {
        return Functions.sum(wrappers, TransactionWrapper.FUNCTION_SUM);
    }

    /**
     * Добавляет данные о транзакции в информацию о документе.
     * <p/>
     * Данными в данном контексте являются: сумма, количество и сумма НДС и ассоциация со складом.
     * <p/>
     * Если счет не является складом или товар не задан, данные не добавляются.
     *
     * @param transactionsInfo   информация о транзакциях (результат работы метода)
     * @param account            счет транзакции
     * @param product            товар транзакции
     * @param amount             количество товара
     * @param sum                сумма товара
     * @param sumNds             НДС товара
     * @param partType           часть транзакции, которую описывают данные
     */
    protected static void processDocumentTransaction(@NotNull final DocumentTransactionsInfo transactionsInfo,
                                                     @Nullable final Account account,
                                                     @Nullable final Product product,
                                                     @NotNull final BigDecimal amount,
                                                     @NotNull final BigDecimal sum,
                                                     @NotNull final BigDecimal sumNds,
                                                     @NotNull final AccountingTransaction.PartType partType) {
        // Non-store accounts and transactions without a product add nothing, so documents report
        // only per-store product movement.
        if (account != null && account.isStore() && product != null) {
            ProductValue value = new ProductValue(sum, amount, sumNds);
            if (partType == AccountingTransaction.PartType.FROM) {
                // Расход со склада учитывается с обратным знаком.
                value = value.negate();
            }
            // The cast relies on isStore() having been checked above.
            transactionsInfo.addData(new StoreProductPair((Store) account, product), value);
        }
    }

    /**
     * Ключ для сопоставления приходов: документ транзакции и товар.
     */
    private static final class IncomeKey {
        /**
         * Идентификатор документа и товар
         */
        private final Object[] data;
        private final int hashCode;

        private IncomeKey(TransactionWrapper wrapper) {
            AccountingTransaction transaction = wrapper.get();
            data = new Object[] {transaction.getDocumentId(), wrapper.getProduct()};
            // The hash is computed once because keys are built for every wrapper of a day and
            // looked up repeatedly.
            hashCode = Arrays.hashCode(data);
        }

        @Override
        public boolean equals(Object o) {
            // Comparing cached hashes first skips the array comparison for most non-equal keys.
            return this == o
                    || o != null
                    && getClass() == o.getClass()
                    && hashCode == ((IncomeKey) o).hashCode
                    && Arrays.equals(data, ((IncomeKey) o).data);

        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    @Override
    public <T extends AccountingTransaction> List<T> searchTransactions(
            @NotNull final Class<T> cls, @NotNull final User user,
            final Date dateFrom, final Date dateTo) {
        // The lower bound of the date range is included; transactions come back in ascending date
        // order.
        final ArrayList<T> result = new ArrayList<>();
        final Iterator<? extends TransactionWrapper> transactions =
                selectRange(IntervalCriteria.betweenIncludingLower(dateFrom, dateTo),
                        user,
                        SortOrder.ASCENDING);
        while (transactions.hasNext()) {
            final TransactionWrapper wrapper = transactions.next();
            // The check uses the runtime class of the wrapped transaction, so subclasses of cls
            // are included as well.
            if (cls.isAssignableFrom(wrapper.get().getClass())) {
                //noinspection unchecked
                result.add((T) wrapper.get());
            }
        }
        return result;
    }

    @Override
    public int deleteAll(Collection<? extends AccountingTransaction> toDelete) {
        // The size is read before deletion, so the returned count is the number of requested
        // items, not a count confirmed by the entity manager.
        final int size = toDelete.size();
        entityManager.deleteAll(toDelete);
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Deleted %s transactions", size));
        }
        return size;
    }

    /**
     * Удаляет транзакции определённого типа
     * @param account          счёт, транзакции которого удаляются
     * @param intervalCriteria интервал дат
     * @param type             тип удаляемых транзакций
     * @return количество удаленных транзакций
     */
    @Override
    public int deleteTransactionsOfType(final Account account, final IntervalCriteria<Date> intervalCriteria, final TransactionType type) {
        final Iterator<? extends TransactionWrapper> transactions = selectRange(intervalCriteria, account, SortOrder.ASCENDING);
        // A set collects each transaction once, so the returned count does not include duplicates
        // the iterator may yield.
        final Set<AccountingTransaction> toDelete = Sets.newHashSet();
        while (transactions.hasNext()) {
            TransactionWrapper wrapper = transactions.next();
            if (wrapper.getType() == type) {
                toDelete.add(wrapper.get());
            }
        }
        // Joining every transaction into a string is costly, so it is done only when trace logging
        // is on.
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("transactions to delete %s", Joiner.on("\n").join(toDelete)));
        }
        deleteAll(toDelete);
        return toDelete.size();
    }
}
