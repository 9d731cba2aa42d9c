package resto.incentive.calculator.revenue;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.MapUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

import resto.RestoException;
import resto.back.employees.IncentiveCalculation;
import resto.back.employees.IncentivePayment;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.IncentiveBase;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.incentive.CalculationType;
import resto.incentive.IncentiveFilters;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveItemFilter;
import resto.incentive.IncentiveParticipationFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.ItemFunction;
import resto.incentive.RevenueKpiType;
import resto.incentive.SessionRevenueEntry;
import resto.incentive.context.CalculationContext;
import resto.incentive.service.LoadedIncentiveData;
import resto.incentive.settings.payment.AbstractRevenuePaymentTypeSettings;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.exceptions.EnumNotImplementedException;

/**
 * Revenue calculator for "pay once" calculations.
 *
 * @param <T> item type - sales, deliveries etc
 */
public class RevenuePayOnceCalculator<T extends IncentiveBase, K extends AbstractRevenuePaymentTypeSettings<T>> extends AbstractRevenueCalculator<T, K> {

    public RevenuePayOnceCalculator(IncentiveProgram program, K settings) {
        super(program, settings);
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {
        // Collect and filter all items of the context
        Collection<T> itemsFromContext = settings.getItemsFromContext(context);
        Collection<T> filteredItems = IncentiveHelper.filterItems(
                context, itemsFromContext, settings.getFilters(), program, employee);
        return doCalculation(context, employee, settings.getCostFunction(), filteredItems);
    }

    @Nullable
    protected IncentivePayment doCalculation(CalculationContext context, User employee,
                                             ItemFunction<T, BigDecimal> costFunction,
                                             Collection<T> items) {
        RevenueKpiProcessor<T> kpiProcessor = resolveKpiProcessor();
        return kpiProcessor.calculatePayOnce(context, employee, costFunction, items);
    }

    private Map<Guid, BigDecimal> createSessionPaidTotalMap(CalculationContext context,
                                                            Map<Pair<Guid, Guid>, BigDecimal> orderPaymentMap) {
        Map<Guid, BigDecimal> sessionPaidTotalMap = new HashMap<>();
        for (Map.Entry<Pair<Guid, Guid>, BigDecimal> entry : orderPaymentMap.entrySet()) {
            Pair<Guid, Guid> key = entry.getKey();
            Guid sessionId = key.getFirst();
            BigDecimal orderSum = entry.getValue();
            // Orders with no paid sum are skipped. A session whose orders all lack a sum has no
            // entry in the result, so callers treat a missing key as "nothing paid".
            if (orderSum == null) {
                continue;
            }
            //Add order payment sum to total session payment sum
            BigDecimal sessionSum = sessionPaidTotalMap.get(sessionId);
            if (sessionSum == null) {
                sessionSum = BigDecimal.ZERO;
            }
            sessionSum = sessionSum.add(orderSum);
            sessionPaidTotalMap.put(sessionId, sessionSum);
        }
        return sessionPaidTotalMap;
    }

    private Map<Pair<Guid, Guid>, BigDecimal> createOrderPaymentMap(Map<Guid, Map<Guid, BigDecimal>> paymentTransactionsMap,
                                                                    Collection<T> employeeItemsUnfiltered) {
        //HashMap<(sessionId_orderId), orderPaymentSum>
        Map<Pair<Guid, Guid>, BigDecimal> orderPaymentMap = new java.util.HashMap<>();
        // Several items of the same order share one key. The order's paid sum is taken only once,
        // so it is not counted once per item.
        for (T item : employeeItemsUnfiltered) {
            Guid sessionId = item.getSessionId();
            Guid orderId = item.getOrderId();
            Pair<Guid, Guid> key = Pair.create(sessionId, orderId);
            if (orderPaymentMap.containsKey(key)) {
                continue;
            }
            // Orders missing from the payment transaction map are left out instead of being
            // counted as zero.
            Map<Guid, BigDecimal> sessionMap = paymentTransactionsMap.get(sessionId);
            if (sessionMap == null) {
                continue;
            }
            BigDecimal orderSum = sessionMap.get(orderId);
            if (orderSum == null) {
                continue;
            }
            orderPaymentMap.put(key, orderSum);
        }
        return orderPaymentMap;
    }

    private BigDecimal sumRevenue(CalculationContext context,
                                  ItemFunction<T, BigDecimal> costFunction,
                                  Collection<T> revenueItems) {
        BigDecimal sessionRevenue = BigDecimal.ZERO;
        for (T revenueItem : revenueItems) {
            sessionRevenue = sessionRevenue.add(costFunction.apply(revenueItem, context));
        }
        return sessionRevenue;
    }

    private SessionRevenueEntry saveCalculationParameters(User employee,
                                                          CloseSessionEvent lastSession,
                                                          @Nullable BigDecimal revenue,
                                                          @Nullable BigDecimal revenueUnfiltered,
                                                          @Nullable Long workedMinutes) {
        SessionRevenueEntry revenueEntry = RestoServiceLocator.get(IncentiveCalculation.class).getOrCreateRevenueEntry(program, lastSession, employee);
        revenueEntry.setRevenue(revenue);
        revenueEntry.setRevenueUnfiltered(revenueUnfiltered);
        // A null worked-minutes value clears the stored minutes. Only the per-hour KPI passes a
        // value.
        revenueEntry.setWorkedMinutes(workedMinutes != null
                ? BigDecimal.valueOf(workedMinutes)
                : null);
        return revenueEntry;
    }

    private void clearCalculationParameters(User employee, Collection<CloseSessionEvent> sessionEvents) {
        Collection<SessionRevenueEntry> revenueEntries = RestoServiceLocator.get(LoadedIncentiveData.class).getRevenueEntries(sessionEvents, program, employee);
        RestoServiceLocator.get(EntityManager.class).deleteAll(revenueEntries);
    }

    private Collection<SessionRevenueEntry> findRevenueEntries(User employee,
                                                               Collection<CloseSessionEvent> sessionEvents) {
        return RestoServiceLocator.get(LoadedIncentiveData.class).getRevenueEntries(sessionEvents, program, employee);
    }

    /**
     * Revenue per hour:
     * Sums the paid totals of all sessions of the context and counts the employee's worked minutes
     * up to the current moment. The result is saved as the revenue entry of the last session,
     * other revenue entries of these sessions are deleted.
     * <p>
     * revenue_per_hour = paid_sum_total / worked_minutes (per hour)
     * The compensation level is found by revenue_per_hour, the bonus is calculated from paid_sum_total.
     */
    private final RevenueKpiProcessor<T> revenuePerHourKpi = (context, employee, costFunction, items) -> {
        //Collect all sessions
        Collection<CloseSessionEvent> sessionEvents = context.collectSessions();

        //Sales unfiltered
        Collection<T> employeeItemsUnfiltered = getEmployeeUnfilteredItems(context, employee);

        //Build map of order paid sums with sessionId and orderId as a key
        Map<Pair<Guid, Guid>, BigDecimal> orderPaymentMap = createOrderPaymentMap(
                settings.getSessionOrderPaymentSumMap(context),
                employeeItemsUnfiltered);

        //Build a map containing total paid sessions sums for each sessionId
        Map<Guid, BigDecimal> sessionPaidTotalMap = createSessionPaidTotalMap(context, orderPaymentMap);

        // This check comes after the maps are built, so with no sessions the maps are built but
        // never used.
        if (sessionEvents.isEmpty()) {
            return null;
        }

        //Find revenue entries corresponding to current sessions
        Collection<SessionRevenueEntry> oldEntries = findRevenueEntries(employee, sessionEvents);

        // The payment is attached to the session with the latest open date.
        CloseSessionEvent lastSession = Collections.max(sessionEvents, Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));

        BigDecimal paidSumTotal = BigDecimal.ZERO;
        for (CloseSessionEvent sessionEvent : sessionEvents) {
            BigDecimal sessionPaidSum = sessionPaidTotalMap.get(sessionEvent.getSessionId());
            if (sessionPaidSum != null) {
                //Add total session paid sum to general paidSumTotal
                paidSumTotal = paidSumTotal.add(sessionPaidSum);
            }
        }

        IntervalCriteria<Date> contextPeriod = context.getPeriodWithTime();
        // The worked time is capped at the current moment, so that a period still in progress does
        // not count future hours.
        Date currDate = new Date();
        //Should consider the time moment when calculation was made
        long workedMinutes = getWorkedMinutes(
                employee,
                context.getDepartment(),
                contextPeriod.getFrom(),
                Ordering.natural().min(contextPeriod.getTo(), currDate));

        // saveCalculationParameters returns the existing or new entry for lastSession. Removing it
        // from oldEntries keeps it from being deleted below. All other entries of these sessions
        // are deleted.
        oldEntries.remove(saveCalculationParameters(employee, lastSession, paidSumTotal, null, workedMinutes));

        //Clear old entries not updated by this calculation
        RestoServiceLocator.get(EntityManager.class).deleteAll(oldEntries);

        if (!needCalculateCompensation())
            return null;

        //Calculator part - bonus
        if (workedMinutes == 0) {
            return null;
        }
        BigDecimal revenuePerHour = IncentiveHelper.calculateRevenuePerHourKpi(
                paidSumTotal,
                BigDecimal.valueOf(workedMinutes));

        TreeMap<BigDecimal, BigDecimal> compensationMap = new TreeMap<>(program.getRevenueCompensationMap());
        // floorEntry picks the highest level not above the KPI. Below the lowest level there is no
        // compensation.
        Map.Entry<BigDecimal, BigDecimal> compensation = compensationMap.floorEntry(revenuePerHour);
        if (compensation == null)
            return null;
        BigDecimal compensationPercent = compensation.getValue();
        BigDecimal compensationLevel = compensation.getKey();
        // The bonus base is the paid total, not the per-hour value used to choose the level.
        BigDecimal bonus = calculateBonusSum(program.getCalculationType(), compensationPercent, paidSumTotal, null);
        if (!DecimalUtils.isNullOrZero(bonus)) {
            return IncentiveHelper.findOrCreatePayment(bonus, program, employee, compensationLevel, lastSession);
        }
        return null;
    };

    /**
     * Percents of the total revenue:
     * For each session of the context the revenue of the program items and the paid revenue
     * of the employee's orders are saved as a revenue entry, other revenue entries are deleted.
     * <p>
     * percent_from_full_revenue = program_revenue_total / paid_revenue_total (as percent)
     * The compensation level is found by this percent, the bonus is calculated from paid_revenue_total.
     *
     * @return bonus payment for the compensation level reached, or null
     */
    private final RevenueKpiProcessor<T> relativeRevenuePercentKpi = (context, employee, costFunction, items) -> {
        //Items matching the revenue filters
        Collection<T> revenueItems = IncentiveHelper.filterItems(context, items,
                settings.getRevenueItemFilters(),
                program, employee);

        //Collect all sessions
        Collection<CloseSessionEvent> sessionEvents = context.collectSessions();

        if (sessionEvents.isEmpty()) {
            return null;
        }

        //Find revenue entries corresponding to current sessions
        Collection<SessionRevenueEntry> oldEntries = findRevenueEntries(employee, sessionEvents);

        //Creates buckets by session
        Multimap<CloseSessionEvent, T> itemSessionMultimap = Multimaps.index(
                revenueItems, context::getSessionBySessionId);
        // Items whose session id maps to no session would make Multimaps.index throw on a null
        // key.
        Map<CloseSessionEvent, Collection<T>> itemSessionMap = itemSessionMultimap.asMap();

        //calculates revenue per session
        Map<CloseSessionEvent, BigDecimal> sessionRevenueMap = Maps.transformValues(itemSessionMap, (sessionItems) ->
                sumRevenue(context, costFunction, sessionItems));

        //Employee items without the other filters
        Collection<T> employeeItemsUnfiltered = getEmployeeUnfilteredItems(context, employee);

        //Build map of order paid sums with sessionId and orderId as a key
        Map<Pair<Guid, Guid>, BigDecimal> orderPaymentMap = createOrderPaymentMap(
                settings.getSessionOrderPaymentSumMap(context),
                employeeItemsUnfiltered);

        //Build a map containing total paid sessions sums for each sessionId
        Map<Guid, BigDecimal> sessionPaidTotalMap = createSessionPaidTotalMap(context, orderPaymentMap);

        BigDecimal programRevenueTotal = BigDecimal.ZERO;
        BigDecimal paidRevenueTotal = BigDecimal.ZERO;

        for (CloseSessionEvent sessionEvent : sessionEvents) {
            BigDecimal sessionRevenue = sessionRevenueMap.get(sessionEvent);
            BigDecimal sessionPaidRevenue = sessionPaidTotalMap.get(sessionEvent.getSessionId());
            // An entry is saved for a session only when it has program revenue or paid revenue.
            // Sessions with neither lose their old entry through the deleteAll below.
            if (sessionRevenue != null || sessionPaidRevenue != null) {
                oldEntries.remove(saveCalculationParameters(employee, sessionEvent, sessionRevenue, sessionPaidRevenue, null));
            }
            if (sessionRevenue != null) {
                programRevenueTotal = programRevenueTotal.add(sessionRevenue);
            }
            if (sessionPaidRevenue != null) {
                paidRevenueTotal = paidRevenueTotal.add(sessionPaidRevenue);
            }
        }

        //Clear old entries not updated by this calculation
        RestoServiceLocator.get(EntityManager.class).deleteAll(oldEntries);

        //for payment creation
        CloseSessionEvent lastSession = Collections.max(sessionEvents, Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));

        if (!needCalculateCompensation())
            return null;

        // A zero paid total would make the percent KPI a division by zero.
        if (DecimalUtils.isZero(paidRevenueTotal)) {
            return null;
        }
        TreeMap<BigDecimal, BigDecimal> compensationMap = new TreeMap<>(program.getRevenueCompensationMap());

        BigDecimal programToAllRevenuePercent = IncentiveHelper.calculateRevenuePercentKpi(programRevenueTotal, paidRevenueTotal);

        //calculator part
        Map.Entry<BigDecimal, BigDecimal> compensation = compensationMap.floorEntry(programToAllRevenuePercent);
        if (compensation == null) {
            return null;
        }
        BigDecimal compensationValue = compensation.getValue();
        // The percent found by the ratio is applied to the paid total, not to the program revenue.
        BigDecimal bonus = calculateBonusSum(program.getCalculationType(), compensationValue, paidRevenueTotal, null);
        if (!DecimalUtils.isNullOrZero(bonus)) {
            BigDecimal compensationLevel = compensation.getKey();
            return IncentiveHelper.findOrCreatePayment(bonus, program, employee, compensationLevel, lastSession);
        }
        return null;
    };

    /**
     * Direct revenue calculator:
     * Collects the revenue items of each session and calculates the session revenue,
     * saves it as the revenue entry of the session and deletes the other revenue entries.
     * If there are no revenue items, all revenue entries of the sessions are deleted.
     * <p>
     * The compensation level is found by the total revenue of all sessions,
     * the bonus is calculated from this total.
     *
     * @return bonus payment for the compensation level reached, or null
     */
    private final RevenueKpiProcessor<T> directRevenueKpi = (context, employee, costFunction, items) -> {
        //Items matching the revenue filters
        Collection<T> revenueItems = IncentiveHelper.filterItems(context, items,
                settings.getRevenueItemFilters(),
                program, employee);


        //Creates buckets by session
        Multimap<CloseSessionEvent, T> itemSessionMultimap = Multimaps.index(
                revenueItems, context::getSessionBySessionId);
        Map<CloseSessionEvent, Collection<T>> itemSessionMap = itemSessionMultimap.asMap();

        //calculates revenue per session
        Map<CloseSessionEvent, BigDecimal> sessionRevenueMap = new HashMap<>();
        for (Map.Entry<CloseSessionEvent, Collection<T>> entry : itemSessionMap.entrySet()) {
            sessionRevenueMap.put(entry.getKey(), sumRevenue(context, costFunction, entry.getValue()));
        }

        // With no revenue items, every revenue entry for the context sessions is deleted. This
        // happens before the compensation check, so no payment is created.
        if (sessionRevenueMap.keySet().isEmpty()) {
            //No revenue items: delete all previously created revenue entries
            clearCalculationParameters(employee, context.collectSessions());
            return null;
        }
        //Find revenue entries corresponding to current sessions
        Collection<SessionRevenueEntry> oldEntries = findRevenueEntries(employee, context.collectSessions());

        BigDecimal programRevenueTotal = BigDecimal.ZERO;

        for (Map.Entry<CloseSessionEvent, BigDecimal> revenueMapEntry : sessionRevenueMap.entrySet()) {
            BigDecimal sessionRevenue = revenueMapEntry.getValue();
            oldEntries.remove(saveCalculationParameters(employee, revenueMapEntry.getKey(), sessionRevenue, null, null));
            programRevenueTotal = programRevenueTotal.add(sessionRevenue);
        }

        //Clear old entries not updated by this calculation
        RestoServiceLocator.get(EntityManager.class).deleteAll(oldEntries);

        //for payment creation
        CloseSessionEvent lastSession = Collections.max(sessionRevenueMap.keySet(), Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));

        if (!needCalculateCompensation())
            return null;

        TreeMap<BigDecimal, BigDecimal> compensationMap = new TreeMap<>(program.getRevenueCompensationMap());

        //calculator part
        Map.Entry<BigDecimal, BigDecimal> compensation = compensationMap.floorEntry(programRevenueTotal);
        if (compensation == null) {
            return null;
        }
        BigDecimal compensationValue = compensation.getValue();
        BigDecimal bonus = calculateBonusSum(program.getCalculationType(), compensationValue, programRevenueTotal, null);
        if (!DecimalUtils.isNullOrZero(bonus)) {
            BigDecimal compensationLevel = compensation.getKey();
            return IncentiveHelper.findOrCreatePayment(bonus, program, employee, compensationLevel, lastSession);
        }
        return null;
    };

    /**
     * Direct revenue ONCE calculator:
     * Calculates the revenue of the current session and saves it as a revenue entry.
     * <p>
     * The levels reached by the revenue on shift beginning plus the session revenue are paid once:
     * if there are earlier sessions, only levels above the level of the revenue on shift beginning,
     * otherwise all levels starting from the lowest one.
     *
     * @return bonus payment for the levels reached, or null
     */
    private final RevenueKpiProcessor<T> directRevenuePayOnceKpi = (context, employee, costFunction, items) -> {
        //Items matching the revenue filters
        Collection<T> revenueItems = IncentiveHelper.filterItems(context, items,
                settings.getRevenueItemFilters(),
                program, employee);

        //Instance is needed to calculate item participants
        BonusParticipantsCounter counter = new BonusParticipantsCounter(revenueItems, context, settings.getTimeFunction(), costFunction);
        // The session revenue is the sum of the cost function over the filtered revenue items,
        // computed once in the counter.
        BigDecimal sessionRevenue = counter.getAllItemsRevenue();

        //Save revenue entry for the current session
        saveCalculationParameters(employee, context.getSingleSession(), sessionRevenue, null, null);

        if (!needCalculateCompensation())
            return null;

        //revenue reached before the current session
        BigDecimal revenueOnShiftBeginning = getRevenueOnShiftBeginning(employee, context);
        TreeMap<BigDecimal, BigDecimal> compensation = new TreeMap<>(program.getRevenueCompensationMap());
        //calculates level for revenue on shift beginning
        BigDecimal prevLevel = compensation.floorKey(revenueOnShiftBeginning);
        //sets revenue on shift beginning for calculating participants
        counter.setRevenueOnShiftBeginning(revenueOnShiftBeginning);
        //calculates current level including revenue on shift beginning
        BigDecimal currRevenue = sessionRevenue.add(revenueOnShiftBeginning);
        BigDecimal currLevel = compensation.floorKey(currRevenue);
        //no payment if no level is reached
        if (currLevel != null) {
            //pays levels above prevLevel if there are earlier sessions, otherwise from the lowest level
            if (hasAvailableSessionsBeforeCurrentSession(context.getSingleSession())) {
                return calculateBonusPayOnce(context, employee, prevLevel, currLevel, counter);
            } else {
                return calculateBonusPayOnce(context, employee, null, currLevel, counter);
            }
        }
        return null;
    };
    private long getWorkedMinutes(User employee, DepartmentEntity department, Date fromDate, Date toDate) {
        Collection<DateInterval> workedIntervals = RestoServiceLocator.get(PayrollCalculation.class).collectWorkedIntervals(employee, department, fromDate, toDate);
        if (workedIntervals.isEmpty()) {
            //If user didn't work - return zero minutes
            return 0L;
        }
        // The cast assumes the context department is always a Department. Any other
        // DepartmentEntity type throws ClassCastException.
        Department departmentReal = (Department) department;
        Map<Role, DateInterval> timeCorrectionMap = departmentReal.getTimeCorrectionMap();
        TreeMap<Date, DateInterval> allowedIntervalMap = null;
        // Without a time correction for the employee's main role, the full length of each worked
        // interval is counted.
        if (isTimeCorrectionUsed(employee, timeCorrectionMap)) {
            List<DateInterval> allowedIntervals = getAllowedIntervals(employee, workedIntervals, Objects.requireNonNull(timeCorrectionMap));
            allowedIntervalMap = new TreeMap<>();
            for (DateInterval interval : allowedIntervals) {
                allowedIntervalMap.put(interval.getDateFrom(), interval);
            }
        }

        long minutes = 0L;
        for (DateInterval workedInterval : workedIntervals) {
            long minutesCurr = 0L;
            if (null != allowedIntervalMap) {
                // The sub-map runs from the allowed interval starting at or before the worked
                // start to the one starting at or after the worked end, so intervals overlapping
                // either edge are included. floorKey or ceilingKey returns null when no such key
                // exists, and subMap then throws. The two-day padding in getAllowedIntervals keeps
                // both keys present.
                NavigableMap<Date, DateInterval> affectedIntervals = allowedIntervalMap.subMap(
                        allowedIntervalMap.floorKey(workedInterval.getDateFrom()), true,
                        allowedIntervalMap.ceilingKey(workedInterval.getDateTo()), true);
                for (DateInterval goodInterval : affectedIntervals.values()) {
                    DateInterval intersection = goodInterval.intersect(workedInterval);
                    if (Objects.nonNull(intersection)) {
                        minutesCurr += intersection.getLengthMinutesForLocalTimes();
                    }
                }
            } else {
                minutesCurr += workedInterval.getLengthMinutesForLocalTimes();
            }
            minutes += minutesCurr;
        }
        return minutes;
    }

    private static List<DateInterval> getAllowedIntervals(User employee,
                                                          Collection<DateInterval> workedIntervals,
                                                          Map<Role, DateInterval> timeCorrectionMap) {
        List<DateInterval> allowedIntervals = new ArrayList<>();
        //Find min dateFrom and max dateTo in workedIntervals
        DateInterval firstInterval = workedIntervals.iterator().next();
        Date minDate = firstInterval.getDateFrom();
        Date maxDate = firstInterval.getDateTo();
        for (DateInterval workedInterval : workedIntervals) {
            if (Objects.requireNonNull(workedInterval.getDateFrom()).before(minDate)) {
                minDate = workedInterval.getDateFrom();
            }
            if (Objects.requireNonNull(workedInterval.getDateTo()).after(maxDate)) {
                maxDate = workedInterval.getDateTo();
            }
        }
        // isTimeCorrectionUsed has already checked that the map contains the main role, so
        // correctionInterval is not null here.
        DateInterval correctionInterval = timeCorrectionMap.get(employee.getMainRole());
        LocalTime ct1 = new LocalTime(correctionInterval.getDateFrom());
        LocalTime ct2 = new LocalTime(correctionInterval.getDateTo());
        List<Date> intervals = new ArrayList<>();
        LocalDateTime dayStart = new LocalDateTime(new LocalDate(minDate).toDate());
        // Starting two days early and ending two days late makes the generated intervals cover
        // every worked interval, including shifts that cross midnight, so the floorKey and
        // ceilingKey lookups in getWorkedMinutes find a key.
        dayStart = dayStart.minusDays(2);
        LocalDateTime dayEnd = new LocalDateTime(new LocalDate(maxDate).toDate());
        dayEnd = dayEnd.plusDays(2);
        int t1, t2, startIndex;
        //Allowed intervals run from the correction end time to the correction start time
        if (ct2.getMillisOfDay() > ct1.getMillisOfDay()) {
            t1 = ct1.getMillisOfDay();
            t2 = ct2.getMillisOfDay();
            startIndex = 1;
        } else {
            t1 = ct2.getMillisOfDay();
            t2 = ct1.getMillisOfDay();
            startIndex = 0;
        }
        // The loop runs at least once and includes the dayEnd day itself.
        do {
            LocalDateTime x = dayStart.withMillisOfDay(t1);
            LocalDateTime y = dayStart.withMillisOfDay(t2);
            intervals.add(x.toDate());
            intervals.add(y.toDate());
            dayStart = dayStart.plusDays(1);
        } while (dayStart.isBefore(dayEnd) || dayStart.isEqual(dayEnd));
        // Pairs are taken at stride two from startIndex. With startIndex 1 the last point is left
        // unpaired, so one fewer interval is produced than the number of days.
        for (int i = startIndex; i <= intervals.size() - 2; i = i + 2) {
            Date from = intervals.get(i);
            Date to = intervals.get(i + 1);
            allowedIntervals.add(new DateInterval(from, to));
        }
        return allowedIntervals;
    }

    private boolean isTimeCorrectionUsed(User employee,
                                         @Nullable Map<Role, DateInterval> timeCorrectionMap) {
        //Do not check if no map exists
        //Do not check if no mainRole found for employee
        //Do not check if no mainRole entry in map
        return !MapUtils.isEmpty(timeCorrectionMap)
                && employee.getMainRole() != null
                && Objects.requireNonNull(timeCorrectionMap).containsKey(employee.getMainRole());
    }

    /**
     * Creates a payment with the sum of the bonuses of all levels above prevLevel up to currRevLevel.
     * prevLevel may be null, meaning that calculation will start from the lowest revenue level.
     *
     * @param prevLevel   if null, will pay from the first level at revenueMap.
     * @param currRevLevel current revenue level (session revenue + revenue at shift's beginning).
     * @return IncentivePayment for the session and the last paid level, or null
     */
    @Nullable
    private IncentivePayment calculateBonusPayOnce(CalculationContext context, User employee,
                                                   @Nullable BigDecimal prevLevel,
                                                   BigDecimal currRevLevel,
                                                   BonusParticipantsCounter counter) {
        Map<BigDecimal, BigDecimal> revenueMap = program.getRevenueCompensationMap();
        TreeSet<BigDecimal> revenueSorted = new TreeSet<>(revenueMap.keySet());

        BigDecimal fromLevel;
        boolean includeFromLevel;
        if (prevLevel != null) {
            fromLevel = prevLevel;
            includeFromLevel = false;
        } else {
            fromLevel = revenueSorted.first();
            includeFromLevel = true;
        }
        // When prevLevel is already the top level, there is nothing above it left to pay.
        if ((fromLevel.compareTo(revenueSorted.last()) == 0) && !includeFromLevel) {
            return null;
        }
        // A payment needs at least one level in (prevLevel, currRevLevel], or in [first,
        // currRevLevel] when starting from the lowest level. The subSet call below would throw
        // IllegalArgumentException if fromLevel were greater than currRevLevel.
        if ((includeFromLevel && (fromLevel.compareTo(currRevLevel) > 0))
                || ((!includeFromLevel) && (fromLevel.compareTo(currRevLevel) >= 0))) {
            return null;
        }
        // For example, with levels 100, 200 and 300, prevLevel 100 and currRevLevel 300, the
        // levels paid are 200 and 300. The bonus of each level is computed from the level value
        // itself, not from the actual revenue.
        NavigableSet<BigDecimal> levelsToPay = revenueSorted.subSet(fromLevel, includeFromLevel, currRevLevel, true);
        if (levelsToPay.isEmpty()) {
            return null;
        }
        BigDecimal result = BigDecimal.ZERO;
        for (BigDecimal level : levelsToPay) {
            BigDecimal fixedOrPercent = revenueMap.get(level);
            BigDecimal bonus = calculateBonusSum(program.getCalculationType(), fixedOrPercent, level, counter);
            result = result.add(bonus);
        }
        if (!DecimalUtils.isNullOrZero(result)) {
            // The payment is keyed by the highest level paid, so findOrCreatePayment can find it
            // again on recalculation.
            BigDecimal lastPaidLevel = levelsToPay.last();
            return IncentiveHelper.findOrCreatePayment(result, program, employee, lastPaidLevel, context.getSingleSession());
        } else {
            return null;
        }
    }

    private RevenueKpiProcessor<T> resolveKpiProcessor() {
        // Only MONTH calculations use the period KPIs. Every other revenue calculation type pays
        // levels once per session.
        switch (program.getRevenueCalculationType()) {
            case MONTH:
                RevenueKpiType revenueKpiType = program.getRevenueKpiType();
                switch (revenueKpiType) {
                    case PERCENT_OF_TOTAL_REVENUE:
                        return relativeRevenuePercentKpi;
                    case REVENUE_PER_HOUR:
                        return revenuePerHourKpi;
                    case DIRECT_REVENUE:
                        return directRevenueKpi;
                    default: throw new EnumNotImplementedException(revenueKpiType);
                }
            default: return directRevenuePayOnceKpi;
        }
    }

    private Collection<T> getEmployeeUnfilteredItems(CalculationContext context, User employee) {
        //Keep only the employee and "not deleted" filters
        Set<IncentiveItemFilter<T>> commonFilters = new HashSet<>(settings.getFilters());
        // The other configured filters are dropped here, so paid totals cover all of the
        // employee's non-deleted orders. Only filters that are in both the settings and the shared
        // set are kept.
        commonFilters.retainAll(IncentiveFilters.EMPLOYEE_AND_NOT_DELETED_FILTERS);
        return IncentiveHelper.filterItems(
                context, settings.getItemsFromContext(context), commonFilters, program, employee);
    }

    private boolean hasAvailableSessionsBeforeCurrentSession(CloseSessionEvent closeSessionEvent) {
        LoadedIncentiveData loadedIncentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);
        Date sessionDate = IncentiveHelper.FUNCTION_SESSION_DATE_REVENUE.apply(closeSessionEvent);
        IntervalCriteria<Date> period =
                IntervalCriteria.betweenIncludingLower(program.getAvailableFromDate(), sessionDate);
        Collection<CloseSessionEvent> sessionEvents =
                loadedIncentiveData.getSessions(closeSessionEvent.getDepartment(), period);
        if (sessionEvents.isEmpty()) {
            return false;
        }
        CloseSessionEvent minAvailableSession =
                Collections.min(sessionEvents, Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));
        // The current session counts as having earlier sessions only if it is not the earliest
        // session from the program's available-from date up to its own date.
        if (minAvailableSession.equals(closeSessionEvent)) {
            return false;
        }
        return true;
    }

    private BigDecimal calculateBonusSum(CalculationType calculationType, BigDecimal compensationPercent,
                                         BigDecimal paidSumTotal, @Nullable BonusParticipantsCounter counter) {
        // With bonus distribution, the bonus is split evenly. Without a counter (monthly KPIs), it
        // is divided by the number of program employees. With a counter, it is divided by the
        // participant count at the level. An empty employee set would make the divisor zero.
        if (IncentiveHelper.isBonusDistributionApplicable(program)) {
            BigDecimal participantsCount = getParticipants(counter, paidSumTotal);
            return DecimalUtils.DEFAULT_DECIMAL_STRATEGY
                    .divide(IncentiveHelper.getSumOrPercent(calculationType, compensationPercent, paidSumTotal), participantsCount);
        }
        return IncentiveHelper.getSumOrPercent(calculationType, compensationPercent, paidSumTotal);
    }

    private BigDecimal getParticipants(@Nullable BonusParticipantsCounter counter, BigDecimal paidSumTotal) {
        if (counter == null) {
            Set<User> participants = program.getEmployeesNotNull();
            return BigDecimal.valueOf(participants.size());
        }
        return counter.getParticipants(paidSumTotal);
    }

    interface RevenueKpiProcessor<T> {
        @Nullable
        IncentivePayment calculatePayOnce(CalculationContext context,
                                          User employee, ItemFunction<T, BigDecimal> costFunction,
                                          Collection<T> items);
    }

    public class BonusParticipantsCounter {
        /*
        Revenue of each item and the employee participants for the item.
         */
        @NotNull
        private HashMap<T, Pair<BigDecimal, Set<User>>> itemRevenueMap;

        @NotNull
        private BigDecimal allItemsRevenue;

        @NotNull
        private BigDecimal revenueOnShiftBeginning;

        @NotNull
        private Function<T, Date> timeFunction;

        public BonusParticipantsCounter(Iterable<T> filteredItems,
                                        CalculationContext context,
                                        @NotNull Function<T, Date> timeFunction,
                                        ItemFunction<T, BigDecimal> costFunction) {
            this.allItemsRevenue = BigDecimal.ZERO;
            this.revenueOnShiftBeginning = BigDecimal.ZERO;
            this.timeFunction = timeFunction;

            itemRevenueMap = new HashMap<>();
            // The participation filter is closed once all items have been processed. A null sale
            // time throws and aborts the whole calculation.
            try (IncentiveParticipationFilter participationFilter = new IncentiveParticipationFilter(program)) {
                DepartmentEntity department = context.getDepartment();
                for (T item : filteredItems) {
                    BigDecimal sum = costFunction.apply(item, context);
                    Date saleTime = timeFunction.apply(item);
                    if (saleTime == null)
                        throw RestoException.format("timeFunction could not return null for item: %s, in program: %s",
                                item, program);
                    Set<User> participants = participationFilter.getParticipants(saleTime, department);
                    // The participant set is wrapped as unmodifiable so that callers of
                    // getItemRevenueMap cannot change it.
                    itemRevenueMap.put(item, new Pair<>(sum, Collections.unmodifiableSet(participants)));
                    allItemsRevenue = allItemsRevenue.add(sum);
                }
            }
        }

        private Comparator<T> getComparator(@NotNull Function<T, Date> toDateFunction) {
            return (o1, o2) -> {
                Date date1 = toDateFunction.apply(o1);
                Date date2 = toDateFunction.apply(o2);
                // Items with a null time sort last. The constructor already rejects null times,
                // though, so this ordering only matters for the shape of the comparator.
                return Ordering.natural().nullsLast().compare(date1, date2);
            };
        }

        /**
         * Items are replayed in time order, starting from the revenue on shift beginning. The
         * participant count of the item whose revenue first makes the total reach
         * compensationLevel is used. For example, with start 50 and items of 30 (2 people) and 40
         * (3 people), level 100 is first reached at the second item, so the result is 3. If the
         * level is never reached, 1 is returned so the division does not fail.
         */
        public BigDecimal getParticipants(BigDecimal compensationLevel) {
            // Participants of the item at which the accumulated revenue reaches the level
            BigDecimal sum = revenueOnShiftBeginning;
            List<T> salesList = Lists.newArrayList(itemRevenueMap.keySet());
            Collections.sort(salesList, getComparator(timeFunction));
            for (T sale : salesList) {
                Pair<BigDecimal, Set<User>> priceParticipants = itemRevenueMap.get(sale);
                sum = sum.add(priceParticipants.getFirstStrict());
                if (sum.compareTo(compensationLevel) >= 0) {
                    return new BigDecimal(priceParticipants.getSecondStrict().size());
                }
            }
            return BigDecimal.ONE;
        }

        @NotNull
        public Map<T, Pair<BigDecimal, Set<User>>> getItemRevenueMap() {
            return itemRevenueMap;
        }

        @NotNull
        public BigDecimal getAllItemsRevenue() {
            return allItemsRevenue;
        }

        @NotNull
        public BigDecimal getRevenueOnShiftBeginning() {
            return revenueOnShiftBeginning;
        }

        public void setRevenueOnShiftBeginning(@NotNull BigDecimal revenueOnShiftBeginning) {
            this.revenueOnShiftBeginning = revenueOnShiftBeginning;
        }

        @NotNull
        public Function<T, Date> getTimeFunction() {
            return timeFunction;
        }
    }
}
