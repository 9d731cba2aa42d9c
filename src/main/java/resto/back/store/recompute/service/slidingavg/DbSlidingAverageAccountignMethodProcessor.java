/*
 * Recomputes stored accounting transaction sums for one store and product pair with a sliding
 * average, writing the changes straight to the database. updateTransactions streams the pair's
 * transactions in ascending date order through a forward-only Hibernate cursor and carries a
 * running quantity from row to row. For each transaction updateTransactionPart handles the TO part
 * first and then the FROM part, and each part returns the new running quantity. Only non-income
 * parts get a new sum: the difference between the average value at the new quantity and at the old
 * one. The final quantity is returned to the caller.
 */
package resto.back.store.recompute.service.slidingavg;

import java.math.BigDecimal;
import java.util.Date;

import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction.PartType;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.dao.DbTransactionsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.recompute.PriceTable;
import resto.back.store.recompute.PriceTableItem;
import resto.back.store.recompute.ProductValue;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.event.RestoEvent;
import resto.index.IntervalCriteria;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Пересчет со сразу записью в БД значений, рассчитанных методом скользящей средней.
 */
public class DbSlidingAverageAccountignMethodProcessor
    extends SlidingAverageAccountingMethodProcessor {
 	private static final RestoLogger LOG = RestoLogger.getLogger();

    public DbSlidingAverageAccountignMethodProcessor(EntityManager entityManager,
                                                     PriceTable priceTable,
                                                     RestoProperties restoProperties) {
        super(entityManager, priceTable, restoProperties);
    }

    @Override
    protected BigDecimal updateTransactions(final StoreProductPair storeProductPair,
                                            final IntervalCriteria<Date> dateInterval,
                                            BigDecimal amount,
                                            final PriceTableItem item) {
        if(LOG.isTraceEnabled())
            LOG.trace(String.format("updateTransactionsWithCursors(%s, %s, %s, %s)",
                    storeProductPair, dateInterval, amount, item));

        // An empty interval runs no query and returns the incoming quantity unchanged.
        if(IntervalCriteria.isEmpty(dateInterval)) {
            return amount;
        }

        // A missing item or missing value falls back to ProductValue.ZERO, so average sums are
        // still computed.
        final ProductValue value = item != null && item.getValue() != null ? item.getValue() : ProductValue.ZERO;
        
        Session s = HibernateSession.get();
        
        // Ascending date order is required, because each transaction's sum depends on the quantity
        // left by every earlier one. Rows are fetched 1000 at a time.
        final TypedCriteria<AccountingTransactionEssentials> typedCriteria = TypedCriteria
        		.forClass(AccountingTransactionEssentials.class)
        		.add(RestoEvent.DATE.satisfies(dateInterval))
        		.add(DbTransactionsDao.buildTransactionsCriterionFor(storeProductPair.getStore(), storeProductPair.getProduct()))
        		.addOrder(RestoEvent.DATE, true)
        		.setFetchSize(1000);

        // The forward-only cursor streams rows instead of loading the whole interval into memory.
        final ScrollableResults accountingTransactions = typedCriteria.scroll(ScrollMode.FORWARD_ONLY);
        // The count is for logging only. It counts every part reported true, which includes
        // matching income parts whose sum was left as it is.
        int txUpdateCount = 0;
        try {
        while (accountingTransactions.next()) {
        	// Each cursor row holds the entity in its first column.
        	final AccountingTransactionEssentials at = (AccountingTransactionEssentials)accountingTransactions.get(0);

            // обрабатываем сначала приходную, затем расходную часть проводки
            Pair<BigDecimal, Boolean> forToResult = updateTransactionPart(s, at, PartType.TO, storeProductPair, amount, value);
            amount = forToResult.getFirst();
            if (forToResult.getSecond()) {
                ++txUpdateCount;
            }

            // The FROM part starts from the quantity already moved by the TO part. A transaction
            // that both adds to and takes from the same pair therefore nets out within one row.
            Pair<BigDecimal, Boolean> forFromResult = updateTransactionPart(s, at, PartType.FROM, storeProductPair, amount, value);
            amount = forFromResult.getFirst();
            if (forFromResult.getSecond()) {
                ++txUpdateCount;
            }
        }
        } finally {
            // The cursor is closed even when an update fails partway through.
            accountingTransactions.close();
        }

        if(LOG.isInfoEnabled()) {
            LOG.info(String.format("update %s transactions", txUpdateCount));
        }
        
        // This is the quantity after the last transaction in the interval, so the caller can
        // continue from it.
        return amount;
    }

    /**
     * Returns the running quantity after this part, and whether the part matched the pair and was
     * not skipped as unchanged.
     */
    private Pair<BigDecimal, Boolean> updateTransactionPart(final Session s,
    														final AccountingTransactionEssentials at,
                                                            final PartType partType,
                                                            final StoreProductPair storeProduct,
                                                            BigDecimal amount,
    														final ProductValue value) {
        final AccountingTransactionPart part = at.getPart(partType);

        // The part counts only when both its account and its product match the pair. Otherwise the
        // quantity passes through with false.
        if (storeProduct.getStore().equals(part.getAccount()) &&
            storeProduct.getProduct().equals(part.getProduct())) {
            final BigDecimal trwAmount = part.getAmount();
            // The sign depends on the part. A part amount of 5 adds 5 for TO and -5 for FROM.
            // The carried value is the incoming amount plus this signed part amount.
            final BigDecimal newTotalAmount = amount.add((partType == PartType.TO) ? trwAmount : trwAmount.negate());

            // Income parts keep their stored sum and only advance the quantity.
            final boolean isStoreIncome = at.getType().getPartType(partType).isStoreIncome();
            if (!isStoreIncome) {
                // считаем среднюю сумму для нового и прежнего количества
                final BigDecimal newTotalSum = value.getAverageProductSum(newTotalAmount);
                // Example: a quantity of 10 and a FROM part of 4 give a new quantity of 6. After
                // negation the sum is the average value at 10 minus the average value at 6.
                final BigDecimal oldTotalSum = value.getAverageProductSum(amount);
                // через их разницу находим сумму проводки
                BigDecimal newTransactionSum = newTotalSum.subtract(oldTotalSum);
                // для расходной части знак суммы меняется на противоположный
                newTransactionSum = (partType == PartType.TO) ? newTransactionSum : newTransactionSum.negate();

                if(LOG.isTraceEnabled()) {
                    LOG.trace(String.format("set sum %s to %s", newTransactionSum, at));
                }

                // если сумма не изменилась, то проводку не обновляем
                if (DecimalUtils.areEqual(at.getSum(), newTransactionSum))
                    return Pair.create(newTotalAmount, false);

                at.setSum(newTransactionSum);
                // The changed entity is written through the current Hibernate session.
                s.update(at);
            }

            // True is returned here for income parts too, even though no update was made.
            return Pair.create(newTotalAmount, true);
        } else {
            return Pair.create(amount, false);
        }
    }

}
