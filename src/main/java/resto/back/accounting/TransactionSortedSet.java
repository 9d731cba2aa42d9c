package resto.back.accounting;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

import resto.index.IdentityFunction;
import resto.index.IntervalCriteria;
import resto.index.TreeKeyedSortedSet;
import resto.utils.DateUtils;

/**
 * Специализированная реализация TreeKeyedSortedSet для списка проведений
 * <p>
 * Имеет дополнительные методы для получения значений агрегатов на заданную дату
 */
public class TransactionSortedSet extends TreeKeyedSortedSet<TransactionWrapper, TransactionWrapper, Date> {


    /**
     * Each index keeps running totals of one value (amount, sum, VAT) by transaction date, so a
     * balance at a date is not recomputed from the first transaction each time.
     */
    private final AggregatingIndex indexAmount = new AggregatingIndex(TransactionWrapper::getAmount);
    private final AggregatingIndex indexSum = new AggregatingIndex(TransactionWrapper::getSum);
    private final AggregatingIndex indexSumNds = new AggregatingIndex(TransactionWrapper::getSumNds);

    public TransactionSortedSet() {
        super(new IdentityFunction<TransactionWrapper>(), TransactionWrapper.SAME_DATE_TRANSACTION_WRAPPER_COMPARATOR, TransactionWrapper.FUNCTION_DATE, Ordering.<Date>natural());
    }

    /**
     * The cached totals must be dropped before the set changes; otherwise totals at or after this
     * date would leave this transaction out, or count it when it has been removed.
     */
    @Override
    public boolean add(TransactionWrapper data) {
        // Сбрасываем закешированные агрегаты начиная с даты проведения
        invalidate(data);
        return super.add(data);
    }

    @Override
    public boolean remove(TransactionWrapper data) {
        invalidate(data);
        return super.remove(data);
    }

    private void invalidate(TransactionWrapper data) {
        indexAmount.invalidate(data);
        indexSum.invalidate(data);
        indexSumNds.invalidate(data);
    }
    /**
     * Возвращает суммарное количество на заданную дату
     */
    public BigDecimal getTotalAmount(Date dateAt) {
        return indexAmount.getTotal(dateAt);
    }

    /**
     * Возвращает суммарный остаток по сумме на заданную дату
     */
    public BigDecimal getTotalSum(Date dateAt) {
        return indexSum.getTotal(dateAt);
    }

    /**
     * Возвращает суммарный остаток по Ндс на заданную дату
     */
    public BigDecimal getTotalSumNds(Date dateAt) {
        return indexSumNds.getTotal(dateAt);
    }

    /**
     * Возвращает базовое значение для расчета количества
     */
    public BigDecimal getBaseAmount() {
        return indexAmount.getBase();
    }

    /**
     * Устанавливает базовое значение для расчета количества
     *
     * @param baseAmount базовое значение количества
     */
    public void setBaseAmount(BigDecimal baseAmount) {
        indexAmount.setBase(baseAmount);
    }

    /**
     * Возвращает базовое значение для расчета сумм
     */
    public BigDecimal getBaseSum() {
        return indexSum.getBase();
    }

    /**
     * Устанавливает базовое значение для расчета сумм
     *
     * @param baseSum базовое значение суммы
     */
    public void setBaseSum(BigDecimal baseSum) {
        indexSum.setBase(baseSum);
    }

    /**
     * Возвращает базовое значение для расчета ндс
     */
    public BigDecimal getBaseSumNds() {
        return indexSumNds.getBase();
    }

    /**
     * Устанавливает базовое значение для расчета ндс
     *
     * @param baseSumNds базовое значение ндс
     */
    public void setBaseSumNds(BigDecimal baseSumNds) {
        indexSumNds.setBase(baseSumNds);
    }

    /**
     * Информирует набор о том, что в проведении на дату dateAt были изменены сумма и количество
     *
     * @param dateAt дата измененного проведения
     */
    public void sumOrAmountChanged(Date dateAt) {
        indexAmount.invalidate(dateAt);
        indexSum.invalidate(dateAt);
        indexSumNds.invalidate(dateAt);
    }

    /**
     * The set counts as empty only when it has no transactions and both the base amount and the
     * base sum are zero; the base VAT is not checked.
     */
    @Override
    public boolean isEmpty() {
        return super.isEmpty()
                && getBaseAmount().signum() == 0
                && getBaseSum().signum() == 0;
    }

    /**
     * Cache of cumulative totals by date. Every entry before minInvalidatedDate is valid. A null
     * minInvalidatedDate means nothing has been computed yet, and the computation starts from the
     * first transaction.
     */
    private class AggregatingIndex {

        private BigDecimal base = BigDecimal.ZERO;
        private final TreeMap<Date, BigDecimal> cache = new TreeMap<Date, BigDecimal>();
        private final Function<TransactionWrapper, BigDecimal> valueFunction;
        private Date minInvalidatedDate = null;

        private AggregatingIndex(Function<TransactionWrapper, BigDecimal> valueFunction) {
            this.valueFunction = valueFunction;
        }

        public BigDecimal getBase() {
            return base;
        }

        public void setBase(BigDecimal base) {
            this.base = base;
        }

        public void invalidate(TransactionWrapper data) {
            invalidate(data.getDate());
        }

        /**
         * Invalidating a date at or after minInvalidatedDate needs no work, because those entries
         * are not trusted anyway. Only an earlier date clears the cache tail and moves the bound
         * back.
         */
        public void invalidate(Date date) {
            if (minInvalidatedDate != null && minInvalidatedDate.getTime() > date.getTime()) {
                cache.tailMap(date, true).clear();
                minInvalidatedDate = DateUtils.copyDate(date);
            }
        }

        /**
         * The total is strictly before dateAt: transactions on dateAt itself are excluded.
         * Example: base 10, transactions of 5 on d1 and 3 on d2; getTotal(d2) gives 15, and any
         * later date gives 18.
         */
        public BigDecimal getTotal(@NotNull Date dateAt) {
            computeEntriesBefore(dateAt);

            Map.Entry<Date, BigDecimal> entry = cache.lowerEntry(dateAt);
            return entry != null ? entry.getValue().add(base) : base;
        }

        private void computeEntriesBefore(@NotNull Date dateAt) {
            // Recomputes only when the valid part of the cache ends before dateAt; otherwise the
            // cached lowerEntry is already correct.
            if (minInvalidatedDate == null || minInvalidatedDate.getTime() < dateAt.getTime()) {
                Map.Entry<Date, BigDecimal> lowerEntry = cache.lowerEntry(dateAt);

                // The running total continues from the last valid cached entry before dateAt, or
                // starts from zero when there is none. The base is not included here; it is added
                // only in getTotal.
                BigDecimal total = lowerEntry != null ? lowerEntry.getValue() : BigDecimal.ZERO;

                // The range starts at minInvalidatedDate, including it, and ends before dateAt; a
                // null lower bound covers everything from the start.
                final SortedSet<TransactionWrapper> betweenInvalidated = searchRange(IntervalCriteria.betweenIncludingLower(minInvalidatedDate, dateAt));

                for (TransactionWrapper data : betweenInvalidated) {
                    final BigDecimal sumInc = valueFunction.apply(data);
                    // A null value from a transaction adds nothing, but its date still receives
                    // the running total.
                    if (sumInc != null) {
                        total = total.add(sumInc);
                    }
                    // Several transactions on the same date overwrite the same key, so the entry
                    // ends up holding the total after the last of them.
                    cache.put(data.getDate(), total);
                }

                minInvalidatedDate = new Date(dateAt.getTime());
            }

        }

    }


}
