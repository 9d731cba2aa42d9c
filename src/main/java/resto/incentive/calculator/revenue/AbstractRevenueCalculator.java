package resto.incentive.calculator.revenue;

import com.google.common.collect.Collections2;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import resto.back.sales.IncentiveBase;
import resto.core.RestoServiceLocator;
import resto.front.User;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.RevenueCalculationType;
import resto.incentive.SessionRevenueEntry;
import resto.incentive.calculator.IncentiveCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.service.LoadedIncentiveData;
import resto.incentive.settings.revenue.RevenueLevelSettings;
import resto.index.IntervalCriteria;
import resto.utils.Aggregators;

/**
 * Абстрактный класс, определяющий общую логику расчёта мотивации сотрудников
 * за продажи согласно системе уровней выручки.
 *
 * @param <T> тип учитываемых в выручке сущностей.
 * @param <K> тип настроечного класса.
 */
public abstract class AbstractRevenueCalculator<T extends IncentiveBase, K extends RevenueLevelSettings<T>> extends IncentiveCalculator {
    /**
     * Настроечный класс.
     */
    protected final K settings;

    protected AbstractRevenueCalculator(IncentiveProgram program, K settings) {
        super(program);
        this.settings = settings;
    }

    /**
     * Возвращает выручку сотрудника за период выручки на начало смены.
     *
     * @param employee сотрудник, для которого вычисляют стартовую выручку.
     * @param context  контекст вычисления мотивации.
     * @return выручку сотрудника за период выручки на начало смены.
     */
    protected BigDecimal getRevenueOnShiftBeginning(User employee, CalculationContext context) {
        // Under per-shift revenue calculation each shift starts from zero, so no earlier entries
        // are loaded.
        if (program.getRevenueCalculationType() == RevenueCalculationType.SHIFT) {
            return BigDecimal.ZERO;
        }

        LoadedIncentiveData loadedIncentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);

        // Период, за который собирается выручка, определяется по дате смены.
        Date apply = IncentiveHelper.FUNCTION_SESSION_DATE_REVENUE.apply(context.getSingleSession());
        // The program must define a revenue period for the shift date; a missing period fails here
        // instead of summing entries over no range.
        IntervalCriteria<Date> revenuePeriod = Objects.requireNonNull(
                program.getRevenuePeriod(apply)
        );

        // Only this employee's stored entries inside the period are summed; with no entries the
        // sum is the aggregator's result for an empty collection.
        Collection<SessionRevenueEntry> revenueEntries = loadedIncentiveData.getRevenueEntries(Collections.singleton(employee),
                program, revenuePeriod);

        // Вычисление выручки сотрудника на начало смены
        return Aggregators.SUM_BIG_DECIMAL.aggregate(
                Collections2.transform(revenueEntries, SessionRevenueEntry.FUNCTION_REVENUE)
        );
    }

    /**
     * Возвращает признак того, что мотивацию нужно рассчитывать, или только обновить значения выручки.
     *
     * @return {@code true} если мотивацию нужно начислить, иначе {@code false}.
     */
    protected boolean needCalculateCompensation() {
        // When only revenue is being refreshed, the caller still stores session revenue but skips
        // creating a payment.
        return !updateRevenueOnly;
    }

    /**
     * Задаёт флаг, через который определить, что мотивацию нужно только обновить значения выручки.
     *
     * @param updateRevenueOnly при {@code true} мотивацию не нужно рассчитывать, обновляется лишь выручка.
     */
    public void setUpdateRevenueOnly(boolean updateRevenueOnly) {
        this.updateRevenueOnly = updateRevenueOnly;
    }

    @Override
    public void initContext(final CalculationContext context, boolean loadDataFromDb) {
        // Context setup is delegated to the settings, which know which items they need loaded.
        settings.initContext(program, context, loadDataFromDb);
    }
}
