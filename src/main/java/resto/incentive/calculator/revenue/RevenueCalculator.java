package resto.incentive.calculator.revenue;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.IncentiveCalculation;
import resto.back.employees.IncentivePayment;
import resto.back.sales.IncentiveBase;
import resto.core.RestoServiceLocator;
import resto.front.User;
import resto.incentive.CalculationType;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveParticipationFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.ItemFunction;
import resto.incentive.SessionRevenueEntry;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.revenue.RevenueLevelSettings;
import resto.utils.DecimalUtils;

/**
 * Класс, определяющий общую логику расчёта мотивации сотрудников
 * за продажи согласно системе уровней выручки.
 *
 * @param <T> тип учитываемых в выручке сущностей.
 * @param <K> тип настроечного класса.
 */
public class RevenueCalculator<T extends IncentiveBase, K extends RevenueLevelSettings<T>> extends AbstractRevenueCalculator<T, K> {
    /**
     * Создаёт экземпляр вычислителя мотивации.
     *
     * @param program  программа учёта.
     * @param settings настроечный класс.
     */
    public RevenueCalculator(IncentiveProgram program, K settings) {
        super(program, settings);
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {
        Collection<T> filteredItems = IncentiveHelper.filterItems(context,
                settings.getItemsFromContext(context),
                settings.getFilters(), program, employee);

        return calculateCommon(context, employee, filteredItems, settings.getCostFunction(), settings.getValueFunction());
    }

    /**
     * Выполняет общую логику расчёта мотивации.
     *
     * @param context        контекст расчёта.
     * @param employee       сотрудник.
     * @param filteredItems  выборка сущностей, которые подлежат расчёту.
     * @param costFunction   функция стоимости сущности.
     * @param valueFunction  функция значения сущности (количество или сумма), от которого считается выплата.
     * @return мотивацию сотрудника или {@code null} если она не рассчитана.
     */
    @Nullable
    protected IncentivePayment calculateCommon(CalculationContext context, User employee,
                                               Collection<T> filteredItems,
                                               ItemFunction<T, BigDecimal> costFunction,
                                               ItemFunction<T, BigDecimal> valueFunction) {
        // Копия таблицы выплат по уровням выручки.
        TreeMap<BigDecimal, BigDecimal> compensation = new TreeMap<>(program.getRevenueCompensationMap());

        // Функция времени, нужна чтобы получить время.
        Function<T, Date> timeFunction = settings.getTimeFunction();

        // Сначала устанавливаем достигнутые в смене уровни,
        // чтобы в дальнейшем можно было выплатить начисленную по чекам в порядке закрытия.
        // Предварительно применяем фильтр по выручке
        List<T> revenueItems = new ArrayList<>(IncentiveHelper.filterItems(context,
                filteredItems, settings.getRevenueItemFilters(), program, employee));
        // Items are sorted by time so accumulated revenue crosses levels in the order the checks
        // were closed.
        revenueItems.sort(Ordering.natural().onResultOf(timeFunction));

        // currRevenue keeps the starting value for the fallback level lookup below, while
        // startRevenue accumulates through the loop.
        BigDecimal currRevenue = getRevenueOnShiftBeginning(employee, context);
        BigDecimal startRevenue = currRevenue;

        // Мапа с выявленными уровнями в нужном порядке.
        TreeMap<Date, BigDecimal> levelDateFrom = new TreeMap<>();
        // Used only under the "from" system, so each level keeps the time it was first reached.
        Set<BigDecimal> reachedLevels = new HashSet<>();

        // Флаг "от" - да, "до" - нет.
        boolean revenueLevelFrom = program.isRevenueAmountTypeFrom();

        // Only this shift's revenue, without the carried-over start, is what gets stored in the
        // revenue entry.
        BigDecimal sessionRevenue = BigDecimal.ZERO;

        // Сначала определяем наиболее подходящий уровень выручки для строк за последующий период времени
        for (T revenueItem : revenueItems) {
            BigDecimal itemCost = costFunction.apply(revenueItem, context);
            startRevenue = startRevenue.add(itemCost);
            sessionRevenue = sessionRevenue.add(itemCost);
            // Ищем уровень, который соответствует выручке
            BigDecimal closestLevel = revenueLevelFrom ? compensation.floorKey(startRevenue) : compensation.ceilingKey(startRevenue);

            // Подходящего уровня для текущей выручки нет.
            if (closestLevel == null) {
                // Revenue below the lowest "from" threshold or above the highest "to" threshold
                // earns no level for this item.
                continue;
            }

            Date itemTime = timeFunction.apply(revenueItem);

            if (revenueLevelFrom) {
                // Уровень фиксируется по времени его первого достижения,
                // на более позднее время он не переносится.
                if (!reachedLevels.contains(closestLevel)) {
                    reachedLevels.add(closestLevel);
                    levelDateFrom.put(itemTime, closestLevel);
                }
            } else {
                // Система "до". Просто добавляем время чека когда он был достигнут,
                // независимо есть ли там такое время в мапе.
                reachedLevels.add(closestLevel);
                // Under "to", a later entry at the same time overwrites the earlier one, so the
                // last item at that moment decides the level.
                levelDateFrom.put(itemTime, closestLevel);
            }
        }

        // Если это "до", а ни один уровень не был достигнут,
        // то нужно определить уровень для значений выручки
        if (!revenueLevelFrom && reachedLevels.isEmpty()) {
            // The latest possible time makes every item find the fallback through ceilingEntry.
            BigDecimal currRevenueLevel = defineRevenueLevel(currRevenue);
            levelDateFrom.put(new Date(Long.MAX_VALUE), currRevenueLevel);
        }

        CalculationType calculationType = program.getCalculationType();

        boolean distributionApplicable = IncentiveHelper.isBonusDistributionApplicable(program);
        BigDecimal result = BigDecimal.ZERO;

        try (IncentiveParticipationFilter participationFilter = new IncentiveParticipationFilter(program)) {
            for (T targetItem : filteredItems) {
                Date itemTime = timeFunction.apply(targetItem);
                // "From" pays an item by the latest level reached at or before its time; "to" by
                // the earliest level recorded at or after it. Items with no such entry earn
                // nothing.
                Map.Entry<Date, BigDecimal> payEntry = revenueLevelFrom ? levelDateFrom.floorEntry(itemTime) : levelDateFrom.ceilingEntry(itemTime);

                // Если по каким-то причинам выплаты не найдено, никаких действий выполнить нельзя.
                if (payEntry == null) {
                    continue;
                }
                BigDecimal revenueLevel = payEntry.getValue();
                BigDecimal fixedOrPercent = compensation.get(revenueLevel); // Выплата по системе "от" / "до"
                BigDecimal itemSumOrCount = valueFunction.apply(targetItem, context);

                BigDecimal bonus;
                if (distributionApplicable) {
                    Set<User> participants = participationFilter.getParticipants(itemTime, context.getDepartment());
                    // The bonus for one item is split equally among those participating at its
                    // time.
                    bonus = calculateDistributedSum(fixedOrPercent, itemSumOrCount, calculationType, participants);
                } else {
                    bonus = IncentiveHelper.getResultSum(fixedOrPercent, itemSumOrCount, calculationType);
                }
                result = result.add(bonus);
            }
        }

        IncentiveCalculation incentiveCalculation = RestoServiceLocator.get(IncentiveCalculation.class);
        SessionRevenueEntry revenueEntry = incentiveCalculation.getOrCreateRevenueEntry(program,
                context.getSingleSession(), employee);
        // Session revenue is stored even when no payment is produced, so later shifts start from
        // the correct total.
        revenueEntry.setRevenue(sessionRevenue);

        if (!needCalculateCompensation()) {
            return null;
        }

        if (!DecimalUtils.isNullOrZero(result)) {
            // The payment records the highest level applied during the shift, not the last one
            // reached.
            BigDecimal maxRevenueLevel = Collections.max(levelDateFrom.values());
            return IncentiveHelper.findOrCreatePayment(result, program, employee, maxRevenueLevel, context.getSingleSession());
        }

        return null;
    }

    /**
     * Вычисляет сумму начисления мотивации, распределённую между участниками.
     *
     * @param fixedOrPercent размер фиксированной суммы, либо процентное значение.
     * @param itemSumOrCount сумма или количество сущности.
     * @param calculationType тип вычисления.
     * @param participants участники мотивации.
     * @return распределяемую сумму начисления.
     */
    protected BigDecimal calculateDistributedSum(BigDecimal fixedOrPercent, BigDecimal itemSumOrCount,
                                                 CalculationType calculationType, @NotNull Set<User> participants) {
        // An empty participant set gives a zero divisor; what happens then depends on the decimal
        // strategy.
        BigDecimal participantsCount = BigDecimal.valueOf(participants.size());
        return DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(
                IncentiveHelper.getResultSum(fixedOrPercent, itemSumOrCount, calculationType),
                participantsCount);
    }

    /**
     * Выявляет уровень выручки в зависимости от её значения.
     *
     * @param accumulatedSum значение выручки.
     * @return уровень выручки.
     */
    @Nullable
    protected BigDecimal defineRevenueLevel(BigDecimal accumulatedSum) {
        TreeSet<BigDecimal> levels = new TreeSet<>(program.getRevenueCompensationMap().keySet());
        BigDecimal foundRevenueLevel;
        if (program.isRevenueAmountTypeFrom()) {
            // Under "from", revenue below the lowest threshold yields null.
            foundRevenueLevel = levels.floor(accumulatedSum);
        } else {
            foundRevenueLevel = levels.ceiling(accumulatedSum);
            if (foundRevenueLevel == null) {
                // Under "to", revenue above every threshold falls back to the top level instead of
                // none.
                foundRevenueLevel = levels.last();
            }
        }
        return foundRevenueLevel;
    }
}
