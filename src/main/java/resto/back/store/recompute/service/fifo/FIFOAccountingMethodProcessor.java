package resto.back.store.recompute.service.fifo;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.AccountingMethod;
import resto.back.store.recompute.PriceTable;
import resto.back.store.recompute.ProductValue;
import resto.back.store.recompute.dao.IncomesDao;
import resto.back.store.recompute.service.AbstractAccountingMethodProcessor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Класс, обеспечивающий пересчет транзакций для способа ведения учета FIFO.
 */
public class FIFOAccountingMethodProcessor extends AbstractAccountingMethodProcessor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public FIFOAccountingMethodProcessor(EntityManager entityManager, PriceTable priceTable) {
        super(entityManager, priceTable);
    }

    /**
     * Пересчитывает транзакции комбинации «продукция+место хранения», начиная с заданной даты,
     * и заменяет соответствующие записи таблицы цен вычисленными.
     *
     * @param dateFrom          дата начала, от которой следует пересчитывать, нулевая запрещена
     * @param storeProductPair  комбинация «продукция+место хранения»
     * @param prevAmountBalance остаток на дату, предшествующую dateFrom
     */
    @Override
    protected void recomputeFromNonNegativeBalance(
            @NotNull Date dateFrom, @NotNull StoreProductPair storeProductPair,
            @NotNull BigDecimal prevAmountBalance)
    {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("recomputeFromNonNegativeBalance(dateFrom=%s, storeProductPair=%s, prevAmountBalance=%s)",
                    dateFrom, storeProductPair, prevAmountBalance));
        }
        // A stored value is looked up only when stock is positive; with zero or negative balance
        // the callback starts with no value.
        final ProductValue productValue = prevAmountBalance.signum() > 0
                ? priceTable.getProductValue(storeProductPair, dateFrom)
                : null;
        final ComputingFifoCallback callback = new ComputingFifoCallback(storeProductPair, productValue);
        SummarizingTransactionQueueCallback queueCallback = new SummarizingTransactionQueueCallback(callback, allowIncomeOnNegative);

        computeCostsInternal(dateFrom, storeProductPair, prevAmountBalance, queueCallback);

        // Items are replaced only after the whole queue has been processed, because the callback
        // collects them during computeCostsInternal.
        priceTable.replaceItems(storeProductPair, dateFrom, callback.getPriceTableItems());
    }

    /**
     * Совершает вычисления по сформированной очереди транзакций, результаты которых обрабатывает заданный callback.
     *
     * @param dateFrom         дата, начиная с которой учитываются транзакции
     * @param storeProductPair комбинация «продукция+место хранения»
     * @param callback         результирующий callback для обработки результатов вычислений
     */
    public void computeCosts(final Date dateFrom, final StoreProductPair storeProductPair, final FifoCallback callback) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("computeCosts(dateFrom=%s, storeProductPair=%s, callback=%s)", dateFrom, storeProductPair, callback));
        }
        final BigDecimal totalAmount = getTransactionsDao().getTotalAmount(dateFrom, storeProductPair);
        // This entry point always allows incomes on a negative balance, unlike
        // recomputeFromNonNegativeBalance, which uses the processor's setting.
        computeCostsInternal(dateFrom, storeProductPair, totalAmount, new SummarizingTransactionQueueCallback(callback, true));
    }

    /**
     * Совершает вычисления по сформированной очереди транзакций, результаты которых обрабатывает заданный callback.
     * <p/>
     * Очередь создаётся следующим образом:
     * <ul>
     * <li>в очередь помещаются приходы из {@link IncomesDao#getCurrentIncomes}, покрывающие остаток;</li>
     * <li>позиция выставляется на уровень остатка, инвентаризационные излишки среди этих приходов регистрируются;</li>
     * <li>транзакции начиная с dateFrom: приходы и излишки добавляются в очередь, списания сдвигают позицию;</li>
     * <li>позиция возвращается назад, после чего обрабатываются списания и текущий приход.</li>
     * </ul>
     *
     * @param dateFrom         дата начала вычислений
     * @param storeProductPair комбинация «продукция+место хранения»
     * @param totalAmount      общий остаток «продукция+место хранения»
     * @param queueCallback    результирующий callback для обработки результатов расчётов
     */
    private void computeCostsInternal(Date dateFrom, StoreProductPair storeProductPair, BigDecimal totalAmount,
                                      SummarizingTransactionQueueCallback queueCallback)
    {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("computeCostsInternal(dateFrom=%s, storeProductPair=%s, totalAmount=%s, queueCallback=%s)",
                                    dateFrom, storeProductPair, totalAmount, queueCallback));
        }
        final List<TransactionWrapper> transactions = Lists.newArrayList(
                getTransactionsDao().selectRange(IntervalCriteria.greaterOrEqualsThan(dateFrom), storeProductPair,
                        TransactionsDao.SortOrder.ASCENDING)
        );
        final List<TransactionWrapper> incomes = getIncomesDao().getCurrentIncomes(dateFrom, totalAmount, storeProductPair);
        // Incomes arrive newest first, so they are reversed to get FIFO order, oldest at index 0.
        final TransactionQueue queue = new TransactionQueue(Lists.reverse(incomes), queueCallback);

        // The position is set counting back from the end by the balance, so the unconsumed
        // remainder equals totalAmount.
        queue.setPositionFromEnd(totalAmount);
        // A nonzero balance with no current income means the incomes did not cover the balance;
        // computation continues anyway.
        if (queue.getCurrentIncome() == null && totalAmount.signum() != 0 && LOG.isEnabledFor(Level.WARN)) {
            LOG.log(Level.WARN, String.format("Unable to find first income, possible bug in incomes dao. Balance: %s, incomes: %s%n",
                                               totalAmount, Joiner.on('\n').join(incomes)));
        }

        // register inventory surpluses already present among the queued incomes
        for (TransactionWrapper income : incomes) {
            if (income.isIncomeWithComputedCost()) {
                queueCallback.addExistingInventorySurplus(income);
            }
        }

        // totalPosition sums the writeoff amounts walked over silently so the position can be
        // returned to its start afterwards.
        BigDecimal totalPosition = BigDecimal.ZERO;
        for (TransactionWrapper transaction : transactions) {
            if (transaction.isStoreIncome()) {
                queue.addIncome(transaction);
            } else if (transaction.isIncomeWithComputedCost()) {
                final TransactionWrapper lastIncome = queue.getLastIncome();
                queueCallback.processInventorySurplus(transaction, lastIncome);
                queue.addIncome(transaction);
            } else {
                final BigDecimal writeoffAmount = transaction.getAmount().negate();
                // The first pass only places later incomes at their right place in the queue
                // relative to writeoffs; no callbacks fire here.
                queue.movePositionSilentBy(writeoffAmount);
                totalPosition = totalPosition.add(writeoffAmount);
            }
        }

        // Moves back by the same total, so the second pass starts from the position set by
        // setPositionFromEnd.
        queue.movePositionSilentBy(totalPosition.negate());

        for (TransactionWrapper transaction : transactions) {
            if (!transaction.isGeneralIncome()) { // income has been processed already
                // Only writeoffs reach this point; a positive amount here means an unexpected
                // income type, so processing stops.
                if (transaction.getAmount().signum() > 0) {
                    throw Exceptions.illegalState("Negative writeoff amount allowed only for inventory: %s", transaction.getAmount());
                }
                queueCallback.processWriteoffTransaction(queue, transaction);
            }
        }

        TransactionWrapper income = queue.getCurrentIncome();
        if (income != null) {
            queueCallback.processLastIncome(income);
        }

    }

    /**
     * Получить отображение (каждой) списания транзакции на приходы.
     * (Ключ &mdash; списание, значение &mdash; пара приход-цена).
     * <p/>
     * При вычислении использует транзакции <b>всех</b> мест хранения, по которым есть списания.
     * <p/>
     * Алгоритм:
     * группируем исходные транзакции по паре «продукция (товар)+место хранения» (StoreProductPair).
     * Находим для каждой такой пары минимальную дату транзакции (сколько бы их там ни было).
     * Запускаем расчёт себестоимости с учётом найденной минимальной даты при помощи {@link #computeCosts},
     * передавая ему свой callback (см. {@link FifoCallback}).
     * Проходим заданные списания, если находим среди них то, которое нашёл callback, то
     * наполняем все приходы которые указаны в callback'е.
     *
     * @param writeoffs полный список списаний для которых нужно вернуть приходы
     * @return отображение для каждого <b>списания</b> в переданной коллекции приходов
     */
    public ListMultimap<TransactionWrapper, Pair<TransactionWrapper, ProductValue>> getWriteoffToIncomesMap(
            Collection<TransactionWrapper> writeoffs)
    {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("getWriteoffToIncomesMap(...)"));
        }

        Multimap<StoreProductPair, TransactionWrapper> transactionsByStoreProduct =
                Multimaps.index(writeoffs, new Function<TransactionWrapper, StoreProductPair>() {
                    @Override
                    public StoreProductPair apply(TransactionWrapper transaction) {
                        // Every writeoff must be on a FIFO store and have a product; otherwise the
                        // whole call fails before any computation.
                        if (!(transaction.getAccount() instanceof Store)) {
                            throw Exceptions.illegalArgument("Account '%s' is not store", transaction.getAccount());
                        }
                        final Store store = (Store) transaction.getAccount();
                        if (store.getAccountingMethod() != AccountingMethod.FIFO) {
                            throw Exceptions.illegalArgument("Store '%s' accounting method is not FIFO: %s",
                                    store, store.getAccountingMethod());
                        }
                        final Product product = transaction.getProduct();
                        if (product == null) {
                            throw Exceptions.illegalArgument("Product is null: %s", transaction);
                        }
                        return new StoreProductPair(store, product);
                    }
                });

        final ListMultimap<TransactionWrapper, Pair<TransactionWrapper, ProductValue>> writeoffToIncomesMap =
                ArrayListMultimap.create(writeoffs.size(), 2);

        for (Map.Entry<StoreProductPair, Collection<TransactionWrapper>> entry : transactionsByStoreProduct.asMap().entrySet()) {
            final StoreProductPair pair = entry.getKey();
            final Collection<TransactionWrapper> transactions = entry.getValue();
            // One computation per pair, starting at its earliest writeoff date, covers all of that
            // pair's writeoffs.
            final Date minDate = Ordering.natural().min(Iterables.transform(transactions, TransactionWrapper.FUNCTION_DATE));
            computeCosts(minDate, pair, new FifoCallback() {
                @Override
                public void processWriteoff(@NotNull TransactionWrapper writeoff,
                                            @NotNull List<Pair<TransactionWrapper, ProductValue>> incomesMap,
                                            @Nullable TransactionWrapper currentIncome,
                                            @NotNull BigDecimal writeoffSum) {
                    // The computation also reports writeoffs outside the requested set; only
                    // requested ones are kept.
                    if (transactions.contains(writeoff)) {
                        writeoffToIncomesMap.putAll(writeoff, incomesMap);
                    }
                }

                @Override
                public void processLastIncome(TransactionWrapper income) {
                    // not needed here
                }
            });
        }
        return writeoffToIncomesMap;
    }

    private IncomesDao getIncomesDao() {
        return RestoServiceLocator.get(IncomesDao.class);
    }
}
