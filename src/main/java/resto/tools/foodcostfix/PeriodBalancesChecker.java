/*
 * Checks that the department's stores, over a period, hold at least a target value. That value is
 * the stock cost at the business-day start of from plus invoice incomes from from to to inclusive.
 * A negative store amount at the period start aborts the check with a displayable error instead of
 * returning false.
 */
package resto.tools.foodcostfix;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDate;

import resto.DisplayableException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTable;
import resto.back.store.recompute.PriceTableItem;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.AsyncEntityManager;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;

/**
 * Вспомогательный класс в котором реализованы проверки, что сумма старта ревизии за период раскидана по складам подразделения
 * и проверки, что остатки на складах не ушли в минус.
 */
public class PeriodBalancesChecker {

    /**
     * First day of the period; the stock cost is read at its business-day start.
     */
    private final LocalDate from;
    private final LocalDate to;
    private final DepartmentEntity department;
    /**
     * The threshold that the cost plus the incomes must reach.
     */
    private final BigDecimal targetSum;

    public PeriodBalancesChecker(LocalDate from, LocalDate to, DepartmentEntity department, BigDecimal targetSum) {
        this.from = from;
        this.to = to;
        this.department = department;
        this.targetSum = targetSum;
    }

    /**
     * Функция throws DisplayableException в ситуациях,
     * когда был обнаружен отрицательный остаток на одном из складов
     *
     * @return - true если сумма старта ревизии за период раскидана по складам подразделения
     */
    public boolean check() {
        final Set<Store> validStores = SalesDocumentNegativeAmountsFix.getStoresByDepartment(department);

        BigDecimal totalCost = BigDecimal.ZERO;
        // The cost is computed first, so a negative starting balance throws before any incomes are
        // summed.
        totalCost = totalCost.add(getCostOnDate(validStores));
        totalCost = totalCost.add(getIncomesSum(validStores));

        // Equal totals pass. With a cost of 700, incomes of 300 and a target of 1000 the check is
        // true; with incomes of 299.99 it is false.
        return totalCost.compareTo(targetSum) >= 0;
    }

    @NotNull
    private BigDecimal getIncomesSum(Set<Store> validStores) {
        BigDecimal result = BigDecimal.ZERO;
        // The interval includes its lower bound and excludes its upper one, so adding a day covers
        // all of to: from the 1st to the 31st takes days 1 through 31 but not the next 1st.
        IntervalCriteria<LocalDate> dateInterval = IntervalCriteria.betweenIncludingLower(from, to.plusDays(1));
        final AsyncEntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Scans every cached transaction and keeps only INVOICE entries dated in the period whose
        // receiving account is one of the department's stores, adding their sums.
        for (AccountingTransaction tr : em.getAllCached(AccountingTransaction.class)) {
            if (IntervalCriteria.contains(dateInterval, tr.getDay())
                    && tr.getType() == TransactionType.INVOICE
                    && validStores.contains(tr.getToPart().getAccount())) {
                result = result.add(tr.getSum());
            }
        }
        return result;
    }

    @NotNull
    private BigDecimal getCostOnDate(Set<Store> validStores) {
        BigDecimal result = BigDecimal.ZERO;
        // Price table snapshot at the business start of day of from, by the cafe's business date
        // settings. Zero amounts are accepted; only a negative amount in a department store
        // throws.
        final Map<StoreProductPair, PriceTableItem> costs = PriceTable.getInstance().getAllByDate(CafeSetup.getCafe().getBusinessDateSettings().getStartOfDay(from));
        for (Map.Entry<StoreProductPair, PriceTableItem> entry : costs.entrySet()) {
            if (validStores.contains(entry.getKey().getStore())) {
                if (entry.getValue().getValue().getAmount().signum() < 0) {
                    throw DisplayableException.error(RestoServerErrors.Store_negative_balance_on_accounting_period_start_detected);
                }
                result = result.add(entry.getValue().getValue().getSum());
            }
        }
        return result;
    }

}
