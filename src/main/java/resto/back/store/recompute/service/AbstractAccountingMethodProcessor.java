package resto.back.store.recompute.service;

import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.recompute.PriceTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public abstract class AbstractAccountingMethodProcessor implements AccountingMethodProcessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected final EntityManager entityManager;
    protected final PriceTable priceTable;
    protected boolean allowIncomeOnNegative = false;

    protected AbstractAccountingMethodProcessor(EntityManager entityManager, PriceTable priceTable) {
        this.entityManager = entityManager;
        this.priceTable = priceTable;
    }

    /**
     * Обеспечивает пересчёт транзакций, начиная с даты, на которую остаток неотрицательный.
     * @param fromDate - с какой даты пересчёт
     * @param pair - пара
     * @param prevAmountBalance - неотрицательный остаток на дату начала пересчёта
     */
    protected abstract void recomputeFromNonNegativeBalance(
            @NotNull Date fromDate,
            @NotNull StoreProductPair pair,
            @NotNull BigDecimal prevAmountBalance
    );

    @Override
    public void recompute(Date dateFrom, StoreProductPair storeProductPair) {
        LOG.trace(String.format("recompute(%s, %s)", dateFrom, storeProductPair));

        // Получение остатка продукта на заданную дату
        BigDecimal prevAmountBalance = getTransactionsDao().getTotalAmount(dateFrom, storeProductPair);

        // A price queue cannot be computed from a negative balance, so the start date is moved
        // back to where the balance was non-negative.
        if (prevAmountBalance.signum() < 0) {
            // Нет возможности рассчитать прайс-очередь с отрицательным остатком,
            // поэтому выполняется поиск даты, начиная с которой остаток был неотрицательным,
            // минимально возможно значение для которого -- дата закрытия периода

            // Найти дату, начиная с которой остаток был неотрицательным
            // и возможно отработать приходы
            Pair<Date, BigDecimal> dateAndAmount =
                    backwardSearchNonNegativeAmount(dateFrom, storeProductPair, prevAmountBalance);

            dateFrom = dateAndAmount.getFirst();
            prevAmountBalance = dateAndAmount.getSecond();
        }

        recomputeFromNonNegativeBalance(dateFrom, storeProductPair, prevAmountBalance);
    }

    /**
     * Ищет дату, начиная с которой остаток по продукту станет неотрицательным
     *
     * @param dateFrom - дата, которая отправляет к отрицательному остатку
     * @param storeProduct - складской продукт, для которого выполняется поиск
     * @param initialAmount - отрицательный остаток
     * @return пару из даты, начиная с которой был неотрицательный остаток и соответствующий остаток
     */
    @NotNull
    private Pair<Date, BigDecimal> backwardSearchNonNegativeAmount(
            @NotNull Date dateFrom,
            @NotNull StoreProductPair storeProduct,
            @NotNull BigDecimal initialAmount
    ) {
        // Only a negative starting balance is accepted; the caller checks this before calling.
        if (initialAmount.signum() >= 0) {
            throw RestoException.format(
                    "Only negative initial amount allowed. Arguments: %s, %s, %s",
                    dateFrom, storeProduct, initialAmount);
        }
        LOG.trace(String.format("backwardSearchNonNegativeAmount(%s, %s, %s)", dateFrom, storeProduct, initialAmount));

        // Дата закрытия периода, раньше которой поиск не выполняется
        DepartmentEntity department = storeProduct.getStore().getDepartment();
        Date departmentPeriodCloseDate = department.getPeriodCloseDate();
        // The lower bound is the later of the department close date and the entity manager's
        // period start. A null close date sorts first, so the period start is used in that case.
        Date periodCloseDate = Ordering.natural().nullsFirst().max(departmentPeriodCloseDate, entityManager.getPeriodStartDate());
        if (LOG.isTraceEnabled()) {
            String dateStr = DateUtils.DATETIME_FORMAT.format(periodCloseDate);
            LOG.trace(String.format("Store '%s' period close date is '%s'", storeProduct.getStore(), dateStr));
        }

        // Transactions are walked newest first, back from dateFrom to the period close date. Each
        // step undoes one transaction.
        Iterator<? extends TransactionWrapper> transactionsBefore = getTransactionsDao().getLazyDao().selectRange(
                IntervalCriteria.betweenIncludingLower(periodCloseDate, dateFrom), storeProduct, TransactionsDao.SortOrder.DESCENDING);
        Date date = dateFrom;
        BigDecimal amount = initialAmount;
        while (transactionsBefore.hasNext()) {
            TransactionWrapper wrapper = transactionsBefore.next();
            // транзакции с той же датой учитываются всегда, чтобы не остановиться посреди даты
            if (!date.equals(wrapper.getDate()) && amount.signum() >= 0) {
                break;
            }
            // Subtracting undoes the transaction. For example, a balance of -5 with an earlier
            // income of 8 gives 3.
            amount = amount.subtract(wrapper.getAmount());
            date = wrapper.getDate();
        }
        // If the transactions run out while the amount is still negative, the period-bounded date
        // and that negative amount are returned.
        return Pair.create(date, amount);
    }

    protected TransactionsDao getTransactionsDao() {
        return RestoServiceLocator.get(TransactionsDao.class);
    }

    /**
     * Признак возможности прихода при отрицательном остатке.
     */
    public boolean isAllowIncomeOnNegative() {
        return allowIncomeOnNegative;
    }

    /**
     * @param allowIncomeOnNegative признак возможности прихода при отрицательном остатке
     * @see #isAllowIncomeOnNegative
     */
    public void setAllowIncomeOnNegative(boolean allowIncomeOnNegative) {
        this.allowIncomeOnNegative = allowIncomeOnNegative;
    }
}
