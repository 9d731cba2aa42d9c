package resto.back.store.recompute.dao;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.recompute.PriceTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;
import resto.utils.log4j.RestoLogger;

/**
 * Базовый класс для предоставления данных о приходах для пересчета цен.
 */
public abstract class AbstractIncomesDao implements IncomesDao {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected final EntityManager entityManager;
    protected final TransactionsDao transactionsDao;

    /**
     * Only general income transactions are used as incomes for price recomputation.
     */
    public static final Predicate<TransactionWrapper> INCOME_PREDICATE = TransactionWrapper::isGeneralIncome;

    /**
     * Создает ДАО приходов.
     *
     * @param transactionsDao  ДАО для получения списка транзакций
     * @param entityManager    ДАО для получения данных всего ядра
     */
    protected AbstractIncomesDao(@NotNull TransactionsDao transactionsDao,
                                 @NotNull EntityManager entityManager) {
        this.transactionsDao = transactionsDao;
        this.entityManager = entityManager;
    }

    /**
     * Вернуть упорядоченный по убыванию даты итератор по доходам с начальной датой
     *
     * @param fromDate  дата (исключая ее)
     * @param storeProductPair  пара склад-продукт
     * @return Итератор общих приходов до заданной даты (не включая)
     */
    protected Iterator<? extends TransactionWrapper> getIncomesIterator(@NotNull Date fromDate,
                                                                        @NotNull StoreProductPair storeProductPair) {
        // The date itself is excluded and results run newest first, so incomes are consumed
        // starting from the most recent one before the date.
        Iterator<? extends TransactionWrapper> iterator =
                transactionsDao.getLazyDao().selectRange(IntervalCriteria.lessThan(fromDate),
                                                     storeProductPair,
                                                     TransactionsDao.SortOrder.DESCENDING);
        return Iterators.filter(iterator, INCOME_PREDICATE);
    }

    @Override
    @NotNull
    public List<TransactionWrapper> getCurrentIncomes(@NotNull Date dateAt,
                                                      @NotNull BigDecimal totalAmount,
                                                      @NotNull StoreProductPair storeProductPair) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("getCurrentIncomes(%s, %s, %s)", dateAt, totalAmount, storeProductPair));
        }
        final Iterator<? extends TransactionWrapper> it = getIncomesIterator(dateAt, storeProductPair);
        final List<TransactionWrapper> incomes = Lists.newArrayList();
        TransactionWrapper wrapper;
        // Collects incomes newest first until their amounts cover totalAmount. At least one income
        // is always taken when any exist, even for a zero or negative amount. Example: total 10,
        // incomes of 4, 5 and 3 give all three, since 10-4-5=1 is still positive.
        for (BigDecimal incomesLeft = totalAmount;
             it.hasNext() && (incomes.isEmpty() || incomesLeft.signum() > 0);
             incomesLeft = incomesLeft.subtract(wrapper.getAmount())) {
            wrapper = it.next();
            incomes.add(wrapper);
        }
        return incomes;
    }

    /**
     * Проверяет, можно ли изменять метод учета для переданного департамента
     *
     * @param departmentEntity департамент, для которого проверяется возможность изменения метода учета
     * @return true, если метод учета можно изменить, иначе false
     */
    @Override
    public boolean isAccountingMethodChangeable(@NotNull DepartmentEntity departmentEntity) {
        // A null close date counts as earlier, so the period start date is used when the
        // department has no closed period.
        Date periodCloseDate = Ordering.<Date>natural().nullsFirst().max(
                departmentEntity.getPeriodCloseDate(),
                entityManager.getPeriodStartDate());

        final Collection<StoreProductPair> pairs = RestoServiceLocator
                .get(PriceTable.class)
                .getAllKeysByDate(periodCloseDate);

        for(StoreProductPair pair : pairs) {
            // Any price entry at that date for a store in this department forbids the change.
            if(departmentEntity.equals(pair.getStore().getDepartment())) {
                return false;
            }
        }

        return true;
    }

}
