/*
 * Recomputes the sliding-average cost of one product on one store from a given date. Incomes are
 * grouped by date together with the writeoffs that precede them. The running quantity and value
 * are rolled forward through these groups to build new price-table items, and every modifiable
 * non-income transaction in each price interval is repriced at the item in force. Gaps between the
 * stored sum balance and the average-priced one are booked as store cost corrections, deleted and
 * rebuilt on each run, and when allowed they are spread over the writeoffs that drove the balance
 * negative and then deleted. Order matters: old corrections go first, the leading interval is
 * repriced before the price table is replaced, and each updateTransactions call starts from the
 * amount the previous one returned.
 */
package resto.back.store.recompute.service.slidingavg;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.recompute.AggregatedProductIncome;
import resto.back.store.recompute.PriceTable;
import resto.back.store.recompute.PriceTableItem;
import resto.back.store.recompute.ProductValue;
import resto.back.store.recompute.service.AbstractAccountingMethodProcessor;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

import static java.math.BigDecimal.ZERO;
import static resto.back.accounting.AccountingTransactionPeriodCheckListener.assertTransactionNotInClosedPeriod;
import static resto.back.accounting.TransactionType.INVENTORY_CORRECTION;
import static resto.back.accounting.TransactionType.RETURNED_INVOICE_COST_AFFECTED;
import static resto.back.accounting.TransactionType.STORE_COST_CORRECTION;
import static resto.index.IntervalCriteria.betweenInclusive;
import static resto.index.IntervalCriteria.betweenIncludingHigher;
import static resto.utils.DecimalUtils.MATH_MONEY_STRATEGY;
import static resto.utils.Functions.sum;
import static resto.utils.io.StringPrintWriter.sprintf;

/**
 * Пересчёт себестоимости по методу скользящей средней:
 * строит таблицу цен по поступлениям и пересчитывает суммы в транзакциях.
 */
public class SlidingAverageAccountingMethodProcessor extends AbstractAccountingMethodProcessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final RestoProperties restoProperties;

    public SlidingAverageAccountingMethodProcessor(EntityManager entityManager, PriceTable priceTable, RestoProperties restoProperties) {
        super(entityManager, priceTable);
        this.restoProperties = restoProperties;
    }

    /**
     * Пересчитывает цены начиная с dateFrom. Если при этом остались корректировки себестоимости
     * и включена автоматическая корректировка (или она принудительная), корректировки
     * распределяются по списаниям в минус.
     *
     * @param dateFrom          дата начала пересчёта
     * @param storeProductPair  вид продукта и склад
     * @param prevAmountBalance количество продукта на начало dateFrom
     */
    @Override
    protected void recomputeFromNonNegativeBalance(@NotNull Date dateFrom, @NotNull StoreProductPair storeProductPair, @NotNull BigDecimal prevAmountBalance) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("recomputeFromNonNegativeBalance(dateFrom=%s, %s, prevAmountBalance=%s)", dateFrom, storeProductPair, prevAmountBalance));
        }

        // recomputePrices returns true when no correction is left, so the negation means
        // corrections remain after repricing.
        final boolean hasCorrections = !recomputePrices(dateFrom, storeProductPair, prevAmountBalance);
        final CostCorrectionType correctionType = CostCorrectionHelper.getCostCorrectionType();

        // Without AUTO mode or a forced correction, the corrections stay as recomputePrices booked
        // them.
        if (hasCorrections && (correctionType == CostCorrectionType.AUTO || CostCorrectionHelper.isForceCostCorrection())) {
             distributeCostCorrections(dateFrom, storeProductPair, prevAmountBalance);
        }
    }

    /**
     * Пересчитывает транзакции для товара с идентификатором <code>storeProductPair</code> , начиная с <code>dateFrom</code>
     * в соответствии с механизмом скользящей средней.
     *
     * @return true, если не осталось корректировок себестоимости, иначе false
     */
    private boolean recomputePrices(@NotNull Date dateFrom, @NotNull StoreProductPair storeProductPair, @NotNull BigDecimal prevAmountBalance) {

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("recomputePrices(dateFrom=%s, %s, prevAmountBalance=%s)", dateFrom, storeProductPair, prevAmountBalance));
        }

        boolean hasCorrections = false;

        // Each element holds one date's incomes plus the writeoff amount recorded since the
        // previous income date; see buildAggregatedIncomes.
        final List<AggregatedProductIncome> incomes = buildAggregatedIncomes(dateFrom, storeProductPair);

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("aggregated incomes:\n%s", Joiner.on("\n").join(incomes)));
        }

        final TransactionsDao transactionsDao = getTransactionsDao();
        // Corrections from dateFrom on are rebuilt below, so the old ones are removed first;
        // otherwise a rerun would stack new corrections on the previous ones.
        transactionsDao.deleteStoreCostCorrections(IntervalCriteria.greaterOrEqualsThan(dateFrom), storeProductPair);

        final ArrayList<PriceTableItem> newItems = new ArrayList<PriceTableItem>();
        // The price in force just before dateFrom is the starting average; a missing item and an
        // item without a value both fall back to ProductValue.ZERO.
        final PriceTableItem initialItem = priceTable.getByDateBefore(storeProductPair, dateFrom);
        ProductValue prevValue = initialItem != null ? initialItem.getValue() : ProductValue.ZERO;
        if (prevValue == null) {
            prevValue = ProductValue.ZERO;
        }

        AccountingTransaction firstCorrection = null;

        // Expected sum of the opening stock at the old average, compared with the sum actually
        // stored at dateFrom.
        final BigDecimal optimalInitialSumBalance = prevValue.getAverageProductSum(prevAmountBalance);
        final BigDecimal initialSumBalance = transactionsDao.getTotalSum(dateFrom, storeProductPair);
        final BigDecimal deltaBefore = initialSumBalance.subtract(optimalInitialSumBalance);
        // Moving the point two places and comparing with one books a correction only for gaps
        // above 0.01: a gap of 0.02 gives 2 and is booked, 0.01 gives 1 and is ignored.
        if (deltaBefore.movePointRight(2).abs().compareTo(BigDecimal.ONE) > 0) {
            // Kept so that the adjustment at the first positive income can be merged into it
            // instead of adding a second correction.
            firstCorrection = createCostCorrectionTx(storeProductPair, dateFrom, deltaBefore);

            // эта корректировка может быть скомпенсирована ниже, до первой поставки
            hasCorrections = true;
        }

        for (AggregatedProductIncome income : incomes) {
            final Date incomeDate = income.getIncomeDate();
            // The loop stops at the first aggregated income without a date; groups after it are
            // not priced.
            if (incomeDate == null) {
                break;
            }
            
            final BigDecimal incomeAmount = income.getIncomeAmount();
            final BigDecimal incomeSum = income.getIncomeSum();

            // Writeoffs between the previous income and this one are applied first, so the balance
            // is the quantity right before this income arrives.
            prevAmountBalance = prevAmountBalance.add(income.getWriteoffAmountFromPreviouseIncome());
            final BigDecimal prevSumBalance = prevValue.getAverageProductSum(prevAmountBalance);

            final ProductValue nextValue;
            // A group without positive quantity keeps the old price, unless a cost-affecting
            // returned invoice opened it, which must move the value even without adding stock.
            if (incomeAmount.signum() <= 0 && !income.isStoreCostAffected()) {
                nextValue = prevValue;
            } else {
                // A negative balance is priced as zero, so after a shortage of, say, -3 units the
                // new value is built from the income alone and the missing units do not enter the
                // average.
                final BigDecimal prevTotalAmount = prevAmountBalance.signum() >= 0 ? prevAmountBalance : ZERO;
                final BigDecimal amountBalanceAfterIncome = prevTotalAmount.add(incomeAmount);
                final BigDecimal nextSum = prevValue.getAverageProductSum(prevTotalAmount).add(incomeSum);
                nextValue = new ProductValue(nextSum, amountBalanceAfterIncome);
            }

            // When an income covers a shortage, the sum the negative stock carried at the old
            // price is compared with what the new average implies for the balance after the
            // income, less the income sum; the rounded difference is booked as a correction.
            if (prevAmountBalance.signum() < 0 && incomeAmount.signum() > 0) { // было отрицательное количество до поставки и сейчас есть приходная транзакция
                //изменение суммы
                final BigDecimal requiredSumBalance = nextValue.getAverageProductSum(prevAmountBalance.add(incomeAmount)).subtract(incomeSum);
                BigDecimal delta = prevSumBalance.subtract(requiredSumBalance);
                delta = MATH_MONEY_STRATEGY.round(delta);

                if (delta.signum() != 0) {
                    // Before the first positive income, this delta and the gap found at dateFrom
                    // are merged into one transaction; if they cancel to zero it is deleted and no
                    // correction remains.
                    if (firstCorrection != null) {
                        //обновляем существующую транзу
                        firstCorrection.setSum(firstCorrection.getSum().add(delta));
                        if (firstCorrection.getSum().signum() == 0) {
                            firstCorrection.delete();
                            hasCorrections = false;
                        }
                    } else { //создаем новую
                        // Dated at the income, next to the price change that caused it.
                        createCostCorrectionTx(storeProductPair, incomeDate, delta);
                        hasCorrections = true;
                    }
                }
            }

            // After a positive income the average has changed, so later deltas must not be merged
            // into a correction booked under the old price.
            if (incomeAmount.signum() > 0) {
                firstCorrection = null; // были поставки - цена обновилась - нельзя обновлять предыдущую корректировку 
            }

            prevAmountBalance = prevAmountBalance.add(income.getIncomeAmount());
            // Items are added only when the value changes, so incomes that leave the price as it
            // was create no interval boundary.
            if (!prevValue.equals(nextValue)) {
                newItems.add(new PriceTableItem(incomeDate, storeProductPair, nextValue));
            }
            prevValue = nextValue;
        }

        // Transactions up to the first new item keep the old price; with no new items the old
        // price covers everything onward, hence MAX_DATE.
        final Date dateToRecompute = (newItems.isEmpty() ? DateUtils.MAX_DATE : newItems.get(0).getDateFrom());
        // Starting quantity for repricing, read from the store rather than taken from
        // prevAmountBalance.
        BigDecimal initilaAmount = transactionsDao.getTotalAmount(dateFrom, storeProductPair);
        IntervalCriteria<Date> updateInterval = betweenInclusive(dateFrom, dateToRecompute);
        // Runs before replaceItems, while initialItem is still the item in force before dateFrom.
        initilaAmount = updateTransactions(storeProductPair, updateInterval, initilaAmount, initialItem);
        // Each new item's end date is read only after this call, in the loop below.
        priceTable.replaceItems(storeProductPair, dateFrom, newItems);
        for (PriceTableItem newItem : newItems) {
            // Each interval is repriced at its own item, and the returned quantity seeds the next
            // interval, so items must be walked in date order.
            IntervalCriteria<Date> dateInterval = betweenIncludingHigher(newItem.getDateFrom(), newItem.getDateTo());
            initilaAmount = updateTransactions(storeProductPair, dateInterval, initilaAmount, newItem);
        }

        return !hasCorrections;
    }

    /**
     * Saves a STORE_COST_CORRECTION whose store part has zero amount, so it shifts the product's
     * stored sum without changing its quantity; the other side is the cafe's
     * cost-calculation-correction account.
     */
    private static AccountingTransaction createCostCorrectionTx(StoreProductPair storeProductPair, Date dateFrom, BigDecimal deltaBefore) {
        final AccountingTransaction costCorrectionTx = new AccountingTransaction(dateFrom,
                STORE_COST_CORRECTION,
                new AccountingTransactionPart(storeProductPair, BigDecimal.ZERO),
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getCostCalculationCorrection()),
                deltaBefore);
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("creating cost correction %s", costCorrectionTx));
        }
        costCorrectionTx.save();
        return costCorrectionTx;
    }

    /**
     * Изменяет транзакции, полученные через selectModifiableRange для storeProductPair в промежутке dateInterval.
     * Поступления не изменяются, для остальных транзакций пересчитывается сумма по цене item;
     * перед инвентаризацией с неотрицательным остатком удаляются встреченные корректировки себестоимости.
     *
     * @param storeProductPair вид продукта и склад
     * @param dateInterval   промежуток, в котором изменяется транзакция
     * @param amount         кол-во товара до пересчёта цены
     * @param item новая цена
     *
     * @return значение amount на конец dateInterval
     */
    protected BigDecimal updateTransactions(StoreProductPair storeProductPair, IntervalCriteria<Date> dateInterval, BigDecimal amount, PriceTableItem item) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("updateTransactions(%s, %s, %s, %s)", storeProductPair, dateInterval, amount, item));
        }
        
        final ProductValue value = item != null && item.getValue() != null ? item.getValue() : ProductValue.ZERO;

        final TransactionsDao transactionsDao = getTransactionsDao();
        final Iterator<? extends TransactionWrapper> transactions = transactionsDao.selectModifiableRange(dateInterval, storeProductPair, TransactionsDao.SortOrder.ASCENDING);

        int txUpdated = 0;
        // Cost corrections met since the last non-negative inventory correction; such an inventory
        // resets sum and quantity itself, so it deletes them.
        final Set<TransactionWrapper> correctionsSeen = Sets.newHashSet();

        while (transactions.hasNext()) {

            final TransactionWrapper trw = transactions.next();
            // Quantity after this transaction; amount still holds the quantity before it.
            final BigDecimal newTotalAmount = amount.add(trw.getAmount());
            if (!trw.isStoreIncome()) {

                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("updating store income tx: %s", trw));
                }

                // The new sum is the change in stock value at the average: with value V, a
                // writeoff of -4 from 10 units gets V.getAverageProductSum(6) minus
                // V.getAverageProductSum(10).
                final BigDecimal newTotalSum = value.getAverageProductSum(newTotalAmount);

                final BigDecimal oldTotalSum;
                if (trw.getType() == INVENTORY_CORRECTION && newTotalAmount.signum() >= 0) {
                    // транзакция инвентаризации восстанавливает общее количество и сумму,
                    // поэтому сначала удаляем уже найденные корректировки себестоимости
                    for(TransactionWrapper corr : correctionsSeen) {
                        entityManager.delete(corr.get());
                    }
                    correctionsSeen.clear();
                    // Using the actual stored sum here makes the inventory bring the stock value
                    // to the average-priced sum of its quantity, absorbing any earlier drift.
                    oldTotalSum = transactionsDao.getTotalSum(trw.getDate(), storeProductPair);
                } else {
                    // сумма остатка по средней цене ДО обработки текущей транзакции
                    oldTotalSum = value.getAverageProductSum(amount);
                }

                BigDecimal newTransactionSum = newTotalSum.subtract(oldTotalSum);
                // The difference is a stock-side change; it is negated unless the product is on
                // the receiving side, so a writeoff that lowers the value gets a positive sum.
                newTransactionSum = trw.isToFlag() ? newTransactionSum : newTransactionSum.negate();
                assertTransactionNotInClosedPeriod(trw.get());
                // Counts only transactions whose setSum reported a change; used only in the debug
                // log.
                final boolean wasUpdated = trw.get().setSum(newTransactionSum);
                txUpdated += wasUpdated ? 1 : 0;
                
            } else if (trw.getType() == STORE_COST_CORRECTION) {
                // Reached only for transactions isStoreIncome reports as income; their sums are
                // kept and only cost corrections among them are remembered.
                correctionsSeen.add(trw);
            }

            // Incomes move the running quantity too, so the returned amount covers every
            // transaction in the interval.
            amount = newTotalAmount;
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("returning amount=%s", amount));
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("was updated %s transactions", txUpdated));
        }
        return amount;
    }

    /**
     * Распределяет корректировки себестоимости по предшествующим им списаниям в минус.
     */
    private void distributeCostCorrections(@NotNull final Date dateFrom, @NotNull final StoreProductPair storeProduct, @NotNull BigDecimal prevAmountBalance) {

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("distributeCostCorrections(%s, %s, %s)", dateFrom, storeProduct, prevAmountBalance));
        }

        final TransactionsDao transactionsDao = getTransactionsDao();
        Date correctFrom = dateFrom;
        BigDecimal amountBalance = prevAmountBalance;

        // Writeoff shares are measured from a non-negative balance, so with a negative one the
        // start moves forward.
        if (amountBalance.signum() < 0) {
            LOG.warn(sprintf("Initial amount at period start date is negative, cannot fix first cost correction for %s: %.3f", storeProduct, amountBalance));

            // Сдвигаем начало периода пересчёта - на первую транзакцию, после которой итоговое кол-во товара неотрицательное.
            correctFrom = dateFrom;
            // Candidates lie strictly after dateFrom; the first date whose total amount is
            // non-negative becomes the new start.
            final Iterator<? extends TransactionWrapper> transactionsAfter = transactionsDao.selectRange(
                    IntervalCriteria.greaterThan(dateFrom),
                    storeProduct,
                    TransactionsDao.SortOrder.ASCENDING);

            while (transactionsAfter.hasNext()) {
                final TransactionWrapper tr = transactionsAfter.next();
                correctFrom = tr.getDate();
                amountBalance = transactionsDao.getTotalAmount(correctFrom, storeProduct);
                if (amountBalance.signum() >= 0) {
                   break;
                }
            }

            // Остаток так и не стал неотрицательным - распределять не с чего
            if (amountBalance.signum() < 0) {
               // No later date gives a non-negative balance, or there are no later transactions,
               // so nothing is distributed.
               return;
            }
        }

        if (!correctFrom.equals(dateFrom)) {
            LOG.info(sprintf("Initial amount was negative for %s at %s, starting instead at %s: %.3f",
                        storeProduct, dateFrom, correctFrom, amountBalance));
        }

        final Iterator<? extends TransactionWrapper> transactionWrappers = transactionsDao.selectModifiableRange(
                IntervalCriteria.greaterOrEqualsThan(correctFrom),
                storeProduct,
                TransactionsDao.SortOrder.ASCENDING);

        final Set<TransactionWrapper> correctionsFixed = new HashSet<TransactionWrapper>();
        final Map<TransactionWrapper, BigDecimal> negativeWriteoffs = Maps.newHashMap();

        while (transactionWrappers.hasNext()) {
            final TransactionWrapper wrapper = transactionWrappers.next();
            final BigDecimal transactionAmount = wrapper.getAmount();
            amountBalance = amountBalance.add(transactionAmount);
            // корректировка распределяется по накопленным списаниям в минус
            if (wrapper.getType() == STORE_COST_CORRECTION) {
                // The collected writeoffs are not cleared after a correction, so a later
                // correction in the same negative run is spread over them again plus any added
                // since.
                if (tryDistributeCorrectionByWriteoffs(negativeWriteoffs, wrapper)) {
                    correctionsFixed.add(wrapper);
                }
            } else {
                if (amountBalance.signum() < 0 && !wrapper.isStoreIncome()) {
                    // Only the part below zero is recorded, as a negative amount: from 2 units a
                    // writeoff of -5 leaves -3 and records -3; from -1 a writeoff of -4 leaves -5
                    // and records the whole -4.
                    final BigDecimal negativeAmount = (amountBalance.compareTo(transactionAmount) < 0 ? transactionAmount : amountBalance);
                    negativeWriteoffs.put(wrapper, negativeAmount);
                } else if (amountBalance.signum() >= 0) {
                    // A balance back at zero or above ends the negative run; incomes that leave it
                    // negative keep the run going.
                    negativeWriteoffs.clear();
                }
            }
        }

        if (!correctionsFixed.isEmpty()) {
            if (LOG.isInfoEnabled()) {
                LOG.info(sprintf("Fixed %d corrections for %s", correctionsFixed.size(), storeProduct));
            }

            // Distributed corrections are deleted only after the scan ends; the loop walks an
            // array copy of the set.
            for (TransactionWrapper correction : correctionsFixed.toArray(new TransactionWrapper[correctionsFixed.size()])) {
                entityManager.delete(correction.get());
            }
        }
    }

    /**
     * Spreads the correction sum over the writeoffs in proportion to their recorded negative
     * amounts, adding each share to the writeoff's sum; returns false only when those amounts
     * total zero.
     */
    private static boolean tryDistributeCorrectionByWriteoffs(@NotNull final Map<TransactionWrapper, BigDecimal> negativeWriteoffs, @NotNull final TransactionWrapper correction) {

        final BigDecimal correctionSum = correction.getSum();
        final BigDecimal negativeWriteoffsTotalAmount = sum(negativeWriteoffs.values());
        if (negativeWriteoffsTotalAmount.signum() == 0) {
            LOG.warn(sprintf("Cost correction could not be fixed: no writeoffs found: %s", correction));
            return false;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(sprintf("Fixing cost correction for %s, found %d writeoffs", correction, negativeWriteoffs.size()));
        }

        BigDecimal negativeWriteoffsPartialAmount = BigDecimal.ZERO;
        BigDecimal totalAugment = BigDecimal.ZERO;

        for (Map.Entry<TransactionWrapper, BigDecimal> entry : negativeWriteoffs.entrySet()) {
            final TransactionWrapper negativeWriteoff = entry.getKey();
            final BigDecimal negativeWriteoffAmount = entry.getValue();
            final BigDecimal nextNegativeWriteoffsPartialAmount = negativeWriteoffsPartialAmount.add(negativeWriteoffAmount);

            // Избегаем ошибок округления в последней транзакции
            final BigDecimal nextSum;
            // Shares are cumulative: each writeoff gets the rounded share up to and including it
            // minus the rounded share before it, so the parts telescope to correctionSum and the
            // last entry takes it outright. With two-place rounding, 10.00 over -1, -1, -1 gives
            // 3.33, 3.34, 3.33.
            if (nextNegativeWriteoffsPartialAmount.compareTo(negativeWriteoffsTotalAmount) == 0) {
                nextSum = correctionSum;
            } else {
                nextSum = MATH_MONEY_STRATEGY.divide(nextNegativeWriteoffsPartialAmount.multiply(correctionSum), negativeWriteoffsTotalAmount);
            }

            final BigDecimal prevSum = MATH_MONEY_STRATEGY.divide(negativeWriteoffsPartialAmount.multiply(correctionSum), negativeWriteoffsTotalAmount);

            // Map iteration order decides which writeoff absorbs a rounding cent.
            final BigDecimal sumAugment = nextSum.subtract(prevSum);
            negativeWriteoff.setSum(negativeWriteoff.getSum().add(sumAugment));
            totalAugment = totalAugment.add(sumAugment);
            negativeWriteoffsPartialAmount = nextNegativeWriteoffsPartialAmount;
        }

        // A nonzero difference is only logged; the correction still counts as distributed and is
        // deleted by the caller.
        final BigDecimal fixError = totalAugment.subtract(correctionSum);
        if (fixError.signum() != 0) {
            LOG.warn(sprintf("Cost correction fix error: %s. Was: %s, fixed: %s", fixError, correctionSum, totalAugment));
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info(sprintf("Cost correction fixed: %s", correction));
            }
        }

        return true;
    }

    /**
     * Reads transactions from dateFrom in ascending order, makes one AggregatedProductIncome per
     * distinct income date and attaches every other transaction to the first group dated on or
     * after it, so a writeoff on an income's date counts before that income.
     */
    private List<AggregatedProductIncome> buildAggregatedIncomes(Date dateFrom, StoreProductPair storeProductPair) {

        final Iterator<? extends TransactionWrapper> transactions = getTransactionsDao().
                selectRange(
                        IntervalCriteria.greaterOrEqualsThan(dateFrom),
                        storeProductPair,
                        TransactionsDao.SortOrder.ASCENDING);

        final List<TransactionWrapper> writeoffs = Lists.newArrayList();
        final List<AggregatedProductIncome> incomes = new ArrayList<AggregatedProductIncome>();
        AggregatedProductIncome prevIncome = null;
        while (transactions.hasNext()) {
            final TransactionWrapper tr = transactions.next();
            if (tr.isStoreIncome()) {
                // A new group starts only for a later date; incomes with an equal date are merged
                // by fillFrom.
                if (prevIncome == null || prevIncome.getIncomeDate().before(tr.getDate())) {
                    prevIncome = new AggregatedProductIncome(tr.getDate());
                    // Only the income that opens a group can mark it cost-affected; a returned
                    // invoice merged into an existing group leaves the flag unchanged.
                    if (tr.getType() == RETURNED_INVOICE_COST_AFFECTED) {
                        prevIncome.setStoreCostAffected(true);
                    }
                    incomes.add(prevIncome);
                }
                prevIncome.fillFrom(tr);
            } else {
                writeoffs.add(tr);
            }
        }

        if (!incomes.isEmpty()) {
            int incomeIndex = 0;
            AggregatedProductIncome currentIncome = incomes.get(0);
            for (TransactionWrapper trw : writeoffs) {
                final AccountingTransaction tr = trw.get();
                // Writeoffs come in date order, so the pointer only moves forward, skipping groups
                // dated before the writeoff.
                while (currentIncome.getIncomeDate().before(tr.getDate())) {
                    incomeIndex++;
                    if (incomes.size() <= incomeIndex) {
                        currentIncome = null;
                        break;
                    }
                    currentIncome = incomes.get(incomeIndex);
                }
                // A writeoff after the last income belongs to no group; it and all later ones are
                // left out, since repricing reads writeoffs only through the group that follows
                // them.
                if (currentIncome == null) {
                    return incomes;
                }
                currentIncome.fillFrom(trw);
            }
        }
        return incomes;
    }
}
