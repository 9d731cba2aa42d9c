/*
 * Computes steady-salary payments by splitting a monthly amount over the non-overtime shifts of
 * each month, and passes overtime shifts to a separate session strategy. The entry points widen
 * the requested dates to whole months inside the open period through adjustDateFrom and
 * adjustDateTo, then correctTransactionsFor calls recalculateFor once per month. recalculateFor
 * can first run cleanup on the month's shifts, then picks the monthly amount from the salary
 * settings. It splits that amount by worked minutes in order of shift start, scales each share by
 * the shift's highest attendance pay rate, and writes one PersonalSessionClosedPayment per shift.
 * validateFor changes no data and reports how a requested period would be widened, and which
 * employees have payment strategies that start mid-month.
 */
package resto.back.employees.payroll.strategy;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentTable;
import resto.back.employees.PersonalSessionClosedPayment;
import resto.back.employees.SalarySettings;
import resto.back.employees.ScheduleType;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.dao.SalarySettingsDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.front.User;
import resto.index.DateIntervalCriteria;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DayTime;
import resto.utils.DecimalUtils;
import resto.utils.Functions;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;

/**
 * Стратегия расчета оклада: месячная сумма распределяется по сменам месяца
 */
public class SalaryStrategy extends PayrollStrategy {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Turns the per-minute pay into the hourly figure shown in the transaction comment, e.g. 2.5
     * per minute × 60 = 150 per hour.
     */
    private static final BigDecimal MINUTES_IN_HOUR = new BigDecimal(60);
    /**
     * Is true for a payment strategy that starts on any day but the 1st; validateFor reports such
     * strategies by employee and start date.
     */
    private static final Predicate<PaymentStrategy> SALARY_CHANGED_IN_THE_MIDDLE_OF_THE_MONTH = new Predicate<PaymentStrategy>() {
        @Override
        public boolean apply(PaymentStrategy input) {
            return new LocalDate(input.getDateFrom()).getDayOfMonth() != 1;
        }
    };

    /**
     * Supplies the singleton settings that decide whether the monthly amount is hours per month ×
     * hourly rate or the strategy's fixed steady salary.
     */
    private final SalarySettingsDao salarySettingsDao;
    /**
     * Pays the overtime shifts of a month, which are kept out of the salary split.
     */
    private final SessionStrategy sessionStrategy;

    public SalaryStrategy(PaymentTable paymentTable, EmployeeScheduleItemDao scheduleItemDao,
                          EmployeeAttendanceEntriesDao attendanceEntriesDao, TransactionsDao transactionsDao,
                          EntityManager entityManager, SalarySettingsDao salarySettingsDao, SessionStrategy sessionStrategy) {
        super(paymentTable, scheduleItemDao, attendanceEntriesDao, transactionsDao, entityManager);
        this.sessionStrategy = sessionStrategy;
        this.salarySettingsDao = salarySettingsDao;
    }

    /**
     * Widens the dates to whole months, then runs cleanup on that range. Example: with the open
     * period starting before October, 3 Oct to 6 Oct becomes [1 Oct, 1 Nov).
     */
    @Override
    public void cleanupBeforeRecalculation(User user, Date dateFrom, Date dateTo, PayrollCalculationInfo paymentStrategy) {
        LocalDate from = adjustDateFrom(new LocalDate(dateFrom));
        LocalDate to = adjustDateTo(new LocalDate(dateTo));
        cleanup(user, new Interval(from.toDateTimeAtStartOfDay(), to.toDateTimeAtStartOfDay()), paymentStrategy);
    }

    /**
     * Only shifts that start inside the interval and pass the payment filter of the given
     * calculation info are handled. Each one goes to PayrollCalculation.deleteTransactionsOf.
     */
    private void cleanup(User employee, Interval interval, PayrollCalculationInfo payrollCalculationInfo) {
        DateIntervalCriteria intervalCriteria = new DateIntervalCriteria(interval);
        Collection<EmployeeScheduleItem> scheduleItems = PayrollCalculation.filterIntervalEntries(payrollCalculationInfo, scheduleItemDao.getAllByDateFrom(employee, intervalCriteria));
        for (EmployeeScheduleItem scheduleItem : scheduleItems) {
            PayrollCalculation.deleteTransactionsOf(scheduleItem, true, transactionsDao, attendanceEntriesDao);
        }
    }

    /**
     * Loads the shifts that intersect [dateFrom, dateTo] and the attendances that start in it, and
     * resets their salary department from the strategy. The months touched by the range are then
     * corrected without cleanup, so existing payment transactions are found and rewritten in
     * place.
     */
    @Override
    public void recalculate(@NotNull PayrollStrategyRecomputationContext context, User user, Date dateFrom, Date dateTo, PayrollCalculationInfo paymentStrategy) {
        LocalDate from = new LocalDate(dateFrom);
        LocalDate to = new LocalDate(dateTo);

        IntervalCriteria<Date> dateCriterion = IntervalCriteria.betweenInclusive(from.toDate(), to.toDate());
        Collection<EmployeeScheduleItem> scheduleItems = Lists.newArrayList(this.scheduleItemDao.getAllThatIntersects(user, dateCriterion));
        Collection<EmployeeAttendanceEntry> attendances = Lists.newArrayList(this.attendanceEntriesDao.getAllByDateFrom(user, dateCriterion));

        updateAttendanceSalaryDepartmentByStrategy(scheduleItems, paymentStrategy);
        updateAttendanceSalaryDepartmentByStrategy(attendances, paymentStrategy);

        // If the context holds an attendance being unprocessed, it is excluded from the pay rate
        // lookup, so the shift is priced as if that attendance were gone.
        correctTransactionsFor(user, paymentStrategy,
                context.getAttendanceBeingUnprocessed() != null ? Arrays.asList(context.getAttendanceBeingUnprocessed()) : Collections.<EmployeeAttendanceEntry>emptyList(),
                from, to, false
        );
    }

    /**
     * Returns whole scheduled intervals of the given department's shifts that start in [dateFrom,
     * dateTo) and that at least one attendance overlaps. A confirmed attendance uses its own
     * interval, and an unconfirmed one uses its personal interval.
     */
    @Override
    public Collection<DateInterval> calculateWorkedIntervalsForNow(User employee, DepartmentEntity department, Date dateFrom, Date dateTo, @NotNull Date currTime) {
        IntervalCriteria<Date> period = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);
        Collection<EmployeeScheduleItem> scheduleItems = Collections2.filter(scheduleItemDao.getAllByDateFrom(employee, period), Predicates.compose(Predicates.equalTo(department), EmployeeScheduleItem.FUNCTION_DEPARTMENT));
        Collection<DateInterval> result = new ArrayList<DateInterval>(scheduleItems.size());
        for (EmployeeScheduleItem scheduleItem : scheduleItems) {
            DateInterval scheduleInterval = scheduleItem.getDateInterval();
            Collection<EmployeeAttendanceEntry> attendanceEntries = attendanceEntriesDao.getAllThatIntersects(scheduleItem.getEmployee(),
                    scheduleInterval.toBetweenExclusive());
            for (EmployeeAttendanceEntry attendanceEntry : attendanceEntries) {
                final DateInterval interval;
                if (attendanceEntry.isConfirmed()) {
                    interval = EmployeeAttendanceEntry.FUNCTION_DATE_INTERVAL.apply(attendanceEntry);
                } else {
                    interval = EmployeeAttendanceEntry.FUNCTION_PERSONAL_DATE_INTERVAL.apply(attendanceEntry);
                }
                // An attendance that is still open is treated as ending at currTime, so a shift
                // the employee is on right now counts as worked.
                if (interval.getDateTo() == null) {
                    interval.setTo(currTime);
                }
                // The whole scheduled interval is added, not the attended part, because salary
                // pays for the planned shift. A shift crossed by several attendances is added only
                // once.
                if (interval.isIntersects(scheduleInterval)) {
                    result.add(scheduleInterval);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Recalculates every month touched by the attendance's dates, with cleanup, and leaves this
     * attendance out of the pay rate lookup.
     */
    @Override
    public void undoProcess(EmployeeAttendanceEntry attendanceEntry, PayrollCalculationInfo paymentSettings, @NotNull Date now, boolean clearPenaltyOverrides) {
        undoProcessAttendanceEntry(attendanceEntry, paymentSettings);
    }

    /**
     * The shift's months are recalculated as a whole, because one shift changes the share of every
     * other shift in the month. No attendances are returned as processed.
     */
    @Override
    public @NotNull List<EmployeeAttendanceEntry> process(EmployeeScheduleItem scheduleItem, Collection<EmployeeAttendanceEntry> allAttendances, Collection<EmployeeAttendanceEntry> filteredAttendances, @NotNull final PayrollCalculationInfo paymentSettings, Date now, boolean clearPenaltyOverrides) {
        correctTransactionsFor(scheduleItem, paymentSettings);
        return Collections.emptyList();
    }


    /**
     * Recalculates with cleanup and no exclusions for each month from the entry's start date to
     * its end date. A shift from 31 Oct that ends on 1 Nov gives to = 1 Nov, which stays as it is,
     * so only October is recalculated.
     */
    public void correctTransactionsFor(EmployeeIntervalEntry entry, PayrollCalculationInfo paymentSettings) {
        LocalDate from = new LocalDate(entry.getDateFrom());
        LocalDate to = new LocalDate(entry.getDateTo());
        User employee = entry.getEmployee();
        correctTransactionsFor(employee, paymentSettings, Collections.<EmployeeAttendanceEntry>emptyList(), from, to, true);
    }

    /**
     * Same as the method above, except that the entry itself is passed as excluded, so the pay
     * rate of its shift ignores it.
     */
    private void undoProcessAttendanceEntry(EmployeeAttendanceEntry entry, PayrollCalculationInfo paymentSettings) {
        LocalDate from = new LocalDate(entry.getDateFrom());
        LocalDate to = new LocalDate(entry.getDateTo());
        User employee = entry.getEmployee();
        correctTransactionsFor(employee, paymentSettings, Arrays.asList(entry), from, to, true);
    }

    /**
     * Корректировка транзакций оклада по всем месяцам, которые затрагивает период [from, to].
     *
     * @return количество обновленных транзакций
     */
    @Transactional
    public int correctTransactionsFor(User user, PayrollCalculationInfo paymentSettings, @NotNull List<EmployeeAttendanceEntry> excludedAttendances, LocalDate from, LocalDate to, boolean withCleanup) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("correctTransactionsFor(%s, %s)", from, to));
        }
        int txUpdateCount = 0;
        // The start becomes the first of its month, moved forward month by month until it is not
        // before the open period start.
        LocalDate firstDayOfMonth = adjustDateFrom(from);
        // The end becomes an exclusive first-of-month bound, so the loop covers [firstDayOfMonth,
        // to).
        to = adjustDateTo(to);
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("will recalculate steady salary for [%s, %s)", firstDayOfMonth, to));
        }

        LocalDate firstDayOfNextMonth = firstDayOfMonth.plusMonths(1);
        // Example: from 3 Oct and to 15 Nov become 1 Oct and 1 Dec, so recalculateFor runs for
        // October and then November. If the adjusted start is not before the adjusted end, nothing
        // runs and the method returns 0.
        while (firstDayOfMonth.isBefore(to)) {

            Interval monthInterval = new Interval(firstDayOfMonth.toDateTimeAtStartOfDay(), firstDayOfNextMonth.toDateTimeAtStartOfDay());
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("recalculate salary in %s", monthInterval));
            }

            txUpdateCount += recalculateFor(user, monthInterval, excludedAttendances, paymentSettings, withCleanup);

            firstDayOfMonth = firstDayOfNextMonth;
            firstDayOfNextMonth = firstDayOfNextMonth.plusMonths(1);
        }
        // The count covers only the non-overtime shift transactions written. Overtime shifts
        // handled by the session strategy are not counted.
        return txUpdateCount;
    }

    /**
     * Example: with the open period starting 15 Oct, a from of 3 Oct gives 1 Oct, which is still
     * before the period start, so it moves on to 1 Nov. A month that begins before the open period
     * is skipped entirely.
     */
    private LocalDate adjustDateFrom(LocalDate from) {
        LocalDate firstDayOfMonth = new LocalDate(from).withDayOfMonth(1);
        LocalDate periodStart = new LocalDate(entityManager.getPeriodStartDate().getTime());
        // делаем первое число месяца, которое больше либо равно дате начала периода
        while (firstDayOfMonth.isBefore(periodStart)) {
            firstDayOfMonth = firstDayOfMonth.plusMonths(1);
        }
        return firstDayOfMonth;
    }

    /**
     * A date that is already the 1st is kept as an exclusive end, so 1 Nov stays 1 Nov. Any other
     * date rounds up to the first of the next month, so 6 Oct becomes 1 Nov.
     */
    private static LocalDate adjustDateTo(LocalDate to) {
        return to.withDayOfMonth(1).toDateTimeAtStartOfDay().toLocalDate().equals(to) ? to : to.plusMonths(1).withDayOfMonth(1).toDateTimeAtStartOfDay().toLocalDate();
    }

    /**
     * Восстановить месячную сумму для заданного периода. Период должен быть ровно до месяца: начало периода - 1 число месяца, конец периода - 1 число следующего месяца.
     *
     * @param employee         - сотрудник
     * @param monthInterval    - период (по одному месяцу)
     * @param paymentSettings  - стратегия оплаты для расчетов
     */
    private int recalculateFor(User employee, Interval monthInterval, List<EmployeeAttendanceEntry> excludedAttendances,
                               @NotNull PayrollCalculationInfo paymentSettings, boolean withCleanup) {
        int txUpdateCount;
        DateIntervalCriteria intervalCriteria = new DateIntervalCriteria(monthInterval);

        // Cleanup runs before the canProcessSalary check, so it still happens for a month in which
        // no salary is then written.
        if (withCleanup) {
            cleanup(employee, monthInterval, paymentSettings);
        }
        // If the calculation info does not allow salary processing, the month gets no new payments
        // and the count is 0.
        if (!canProcessSalary(paymentSettings)) {
            return 0;
        }
        final SalarySettings settings = salarySettingsDao.getOrCreateSingleton();
        final BigDecimal monthlySalary;
        // Example: with 160 working hours per month and a rate of 200 per hour, the monthly amount
        // is 32000. Otherwise the fixed steady salary of the payment settings is used.
        if (settings.isEvaluateSteadySalaryByHoursAndRate()) {
            BigDecimal workHourPerMonth = new BigDecimal(settings.getWorkingHoursPerMonth());
            LOG.trace.format("will evaluate steady salary by working hours per month (%s) and hour rate", workHourPerMonth);
            monthlySalary = DecimalUtils.MATH_MONEY_STRATEGY.multiply(workHourPerMonth, paymentSettings.getPaymentPerHour());
        } else {
            LOG.trace("will use steady salary from payment strategy");
            monthlySalary = paymentSettings.getSteadySalary();
        }

        // Each schedule type goes into exactly one of the two sets. A shift whose type is in
        // neither set is left out of both the overtime and the salary lists.
        final List<ScheduleType> allScheduleTypes = entityManager.getAllCopy(ScheduleType.class);
        // Фильтруем типы смен на таки - которые переработки и которые нет
        Set<ScheduleType> overtimeTypes = new HashSet<ScheduleType>();
        Set<ScheduleType> notOvertimeTypes = new HashSet<ScheduleType>();
        for (ScheduleType scheduleType : allScheduleTypes) {
            if (ScheduleType.PREDICATE_IS_OVERTIME.apply(scheduleType)) {
                overtimeTypes.add(scheduleType);
            } else {
                notOvertimeTypes.add(scheduleType);
            }
        }

        // смены месяца, отфильтрованные по настройкам оплаты
        Collection<EmployeeScheduleItem> scheduleItems = PayrollCalculation.filterIntervalEntries(paymentSettings, scheduleItemDao.getAllByDateFrom(employee, intervalCriteria));

        // Переработанные смены
        Collection<EmployeeScheduleItem> scheduleItemsOvertime = new ArrayList<EmployeeScheduleItem>(Collections2.filter(scheduleItems, Predicates.compose(Predicates.in(overtimeTypes), EmployeeScheduleItem.FUNCTION_SCHEDULE_TYPE)));

        // Остальные
        Collection<EmployeeScheduleItem> scheduleItemsNotOvertime = new ArrayList<EmployeeScheduleItem>(Collections2.filter(scheduleItems, Predicates.compose(Predicates.in(notOvertimeTypes), EmployeeScheduleItem.FUNCTION_SCHEDULE_TYPE)));

        // Фиксируем смены с сессиями
        processOvertimeShifts(paymentSettings, scheduleItemsOvertime, excludedAttendances, withCleanup);

        // The map is ordered by shift start so that the remainder-based split gives the same sums
        // on every rerun. Shifts with the same start are all kept and paid.
        List<EmployeeScheduleItem> sortedScheduleItemsNotOvertime = new ArrayList<EmployeeScheduleItem>(scheduleItemsNotOvertime);
        Collections.sort(sortedScheduleItemsNotOvertime, EmployeeIntervalEntry.ORDERING_DATE_FROM);
        Map<EmployeeScheduleItem, BigDecimal> itemToWorkMinutesSortedByDateFrom = Maps.newLinkedHashMap();
        // The month's total is the sum of getWorkedMinutes over the non-overtime shifts. It is the
        // denominator for the per-minute pay.
        BigDecimal minutesToWorkInMonth = BigDecimal.ZERO;
        for (EmployeeScheduleItem scheduleItem : sortedScheduleItemsNotOvertime) {
            BigDecimal minutesToWork = scheduleItem.getWorkedMinutes();
            itemToWorkMinutesSortedByDateFrom.put(scheduleItem, minutesToWork);
            minutesToWorkInMonth = minutesToWorkInMonth.add(minutesToWork);
        }

        BigDecimal remainingWorkedMinutes = minutesToWorkInMonth;
        BigDecimal remainingMoneyToPayInMonth = monthlySalary;
        // With no salary minutes in the month, the pay per minute is zero. This avoids dividing by
        // zero, and no non-overtime shift exists to be paid anyway.
        BigDecimal payPerMinute = DecimalUtils.isNullOrZero(minutesToWorkInMonth) ? BigDecimal.ZERO : DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(monthlySalary, minutesToWorkInMonth);
        txUpdateCount = 0;

        // Each share is the money still unpaid before the shift minus payPerMinute × the minutes
        // left after it. The sum telescopes to monthlySalary minus payPerMinute × 0, so the
        // unrated shares add up exactly to the monthly amount, and any rounding is absorbed by
        // later shifts. Example: 3000 over shifts of 480, 240 and 480 minutes gives 2.5 per minute
        // and shares of 1200, 600 and 1200.
        for (Map.Entry<EmployeeScheduleItem, BigDecimal> entry : itemToWorkMinutesSortedByDateFrom.entrySet()) {
            EmployeeScheduleItem scheduleItem = entry.getKey();
            BigDecimal workedMinutes = entry.getValue();

            BigDecimal remainingWorkedMinutesAfter = remainingWorkedMinutes.subtract(workedMinutes);

            BigDecimal remainingMoneyToPayInMonthAfter = DecimalUtils.MATH_MONEY_STRATEGY.multiply(payPerMinute, remainingWorkedMinutesAfter);
            // A rate of zero, which applies when the shift has no remaining attendances, still
            // writes a zero-sum transaction and counts it. With a rate of 0.5, a 1200 share
            // becomes 600, and the cut part is not passed on to other shifts.
            BigDecimal payRate = getPayRateFor(scheduleItem, excludedAttendances);
            BigDecimal paymentSum = remainingMoneyToPayInMonth.subtract(remainingMoneyToPayInMonthAfter);
            BigDecimal ratedPaymentSum = paymentSum.multiply(payRate);
            // The rated sum becomes the transaction amount. The unrated monthly and per-minute
            // figures are used only in the comment text.
            updateTransactionsOfScheduleItem(monthlySalary, payPerMinute, scheduleItem, workedMinutes, payRate, ratedPaymentSum);
            txUpdateCount++;

            remainingWorkedMinutes = remainingWorkedMinutesAfter;
            remainingMoneyToPayInMonth = remainingMoneyToPayInMonthAfter;
        }

        return txUpdateCount;
    }

    private void processOvertimeShifts(@NotNull PayrollCalculationInfo paymentSettings, Collection<EmployeeScheduleItem> scheduleItemsOvertime, @NotNull List<EmployeeAttendanceEntry> excludedAttendances, boolean withCleanup) {
        // All overtime shifts of this call share one timestamp.
        final Date now = new Date();
        for (EmployeeScheduleItem scheduleItem : scheduleItemsOvertime) {
            sessionStrategy.process(scheduleItem, paymentSettings, excludedAttendances, now, false, withCleanup);
        }
    }

    /**
     * Получить ставку из посещений для смены.
     * (Пытаемся найти самую большую)
     *
     * @param scheduleItem          - смена
     * @param excludedAttendances   - посещения которые нужно исключить
     * @return  ставка
     */
    private BigDecimal getPayRateFor(EmployeeScheduleItem scheduleItem, Collection<EmployeeAttendanceEntry> excludedAttendances) {
        Iterable<EmployeeAttendanceEntry> currAttendances = PayrollCalculation.getAttendancesFor(scheduleItem);
        List<EmployeeAttendanceEntry> actualAttendances = new ArrayList<EmployeeAttendanceEntry>();
        Iterables.addAll(actualAttendances, currAttendances);
        // Entries are removed by equals. This lets an undo or unprocess price the shift as if the
        // excluded attendance had never been recorded.
        actualAttendances.removeAll(excludedAttendances);

        if (Iterables.isEmpty(actualAttendances)) {
            return BigDecimal.ZERO;
        }
        Iterable<BigDecimal> rates = Iterables.transform(actualAttendances, EmployeeAttendanceEntry.FUNCTION_PAY_RATE);
        // The shift gets the highest rate among its remaining attendances.
        return Ordering.natural().max(rates);
    }

    private void updateTransactionsOfScheduleItem(BigDecimal monthlySalary, BigDecimal payPerMinute, EmployeeScheduleItem scheduleItem, BigDecimal paidMinutes, BigDecimal payRate, BigDecimal paymentSum) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("updatePaymentsForScheduleItem(monthlySalary=%s, payPerMinute=%s, %s, paidMinutes=%s, payRate=%s, paymentSum=%s)", monthlySalary, payPerMinute, scheduleItem, paidMinutes, payRate, paymentSum));
        }
        // The transactions of this shift whose class is PersonalSessionClosedPayment or a subclass
        // of it count as its salary payment. At most one such transaction may exist, because
        // Iterables.getOnlyElement throws when there are more.
        Collection<CounteragentTransaction> counteragentTransactions = transactionsDao.getByScheduleItem(scheduleItem);
        Iterable<CounteragentTransaction> paymentTransactions = Iterables.filter(counteragentTransactions,
                new Predicate<CounteragentTransaction>() {
                    @Override
                    public boolean apply(CounteragentTransaction transaction) {
                        return PersonalSessionClosedPayment.class.isAssignableFrom(transaction.getClass());
                }});

        StringBuilder comment = new StringBuilder();
        // paidMinutes is truncated to whole minutes for display, so 90.7 minutes is shown as 1
        // hour 30 minutes.
        comment.append(String.format(LocalizationUtil.getMessage(RestoServerResources.SSPS_PART_MONTHLY_SALARY_APPLYED),
                new DayTime(paidMinutes.intValue()).format(
                        LocalizationUtil.getMessage(RestoServerResources.SSPS_HOURS),
                        LocalizationUtil.getMessage(RestoServerResources.SSPS_MINUTES))
                ));
        // The unpaid-time part is added only when the shift has unpaid minutes.
        if (scheduleItem.getNonPaidMinutes() > 0) {
            comment.append(String.format(
                    LocalizationUtil.getMessage(RestoServerResources.SSPS_UNPAID_TIME), new DayTime(scheduleItem.getNonPaidMinutes()).format(
                            LocalizationUtil.getMessage(RestoServerResources.SSPS_HOURS),
                            LocalizationUtil.getMessage(RestoServerResources.SSPS_MINUTES))
            ));
        }

        String currencyShortName = CorporationService.getCorporation().getCurrency().getShortName();
        // The hourly figure is payPerMinute × 60, rounded by the money strategy, and it is shown
        // next to the pay rate, the monthly salary and the shift type notation.
        comment.append(String.format(LocalizationUtil.getMessage(RestoServerResources.SSPS_ADJUSTMENT_SALARY_HOURLY_MONTHLY), payRate,
                DecimalUtils.MATH_MONEY_STRATEGY.round(DecimalUtils.MATH_MONEY_STRATEGY.multiply(payPerMinute, MINUTES_IN_HOUR)),
                currencyShortName, monthlySalary, currencyShortName, scheduleItem.getScheduleType().getNotationLocal()));

        final PersonalSessionClosedPayment txToCorrect;
        // A new payment is dated at the start of the business day, as set for the shift's salary
        // department, that holds the shift's start. An existing payment keeps its date and gets a
        // new sum and comment.
        if (Iterables.isEmpty(paymentTransactions)) {
            Date txDate = scheduleItem.getSalaryDepartment().getBusinessDateSettings().getStartOfDay(scheduleItem.getDateFrom());
            txToCorrect = new PersonalSessionClosedPayment(txDate, paymentSum, comment.toString(), scheduleItem);
        } else {
            txToCorrect = (PersonalSessionClosedPayment) Iterables.getOnlyElement(paymentTransactions);
            txToCorrect.setSum(paymentSum);
            txToCorrect.setComment(comment.toString());
        }

        // The same call stores both a newly created transaction and a changed existing one.
        entityManager.mergeSaveOrUpdate(txToCorrect);
    }

    /**
     * Gathers every problem into one result. Only an empty widened period returns early, and the
     * other checks all add their errors. Example: with the open period starting 1 Sep, 3 Oct to 6
     * Oct widens to [1 Oct, 1 Nov) and gives two errors, one for the start and one for the end.
     */
    public SimpleValidationInfo validateFor(LocalDate from, LocalDate to) {
        SimpleValidationInfo info = new SimpleValidationInfo();

        LocalDate adjustedDateFrom = adjustDateFrom(from);
        LocalDate adjustedDateTo = adjustDateTo(to);

        // The period is empty when the widened start is not before the widened end, e.g. when the
        // open period begins after the month of to.
        if (!adjustedDateFrom.isBefore(adjustedDateTo)) {
            info.error(LocalizationUtil.getMessage(RestoServerResources.SSPS_SALARY_WILL_NOT_RECALC_EMPTY_PERIOD));
            return info;
        }
        if (!from.equals(adjustedDateFrom)) {
            // A start before the open period is reported together with the date from which the
            // recalculation will actually begin.
            if (from.isBefore(LocalDate.fromDateFields(entityManager.getPeriodStartDate()))) {
                // дата 'c' не попадает в открытый период => фактический период начнется с даты 'd'
                info.error(String.format(
                        LocalizationUtil.getMessage(RestoServerResources.SSPS_SALARY_WILL_NOT_RECALC_DATE_OUT_OF_PERIOD),
                        DateUtils.DATE_FORMAT.format(from.toDateTimeAtStartOfDay().toDate()),
                        DateUtils.DATE_FORMAT.format(adjustedDateFrom.toDateTimeAtStartOfDay().toDate())
                ));
            } else if (DateUtils.roundToNearestStartOfMonth(from).isBefore(new LocalDate(entityManager.getPeriodStartDate().getTime()))) {
                // дата 'с' захватывает смены, которые не попадают в открытый период => фактический период начнется с даты 'd'
                info.error(String.format(
                        LocalizationUtil.getMessage(RestoServerResources.SSPS_SALARY_RECALC_PARTLY_DATE_IS_PARTLY_IN_PERIOD),
                        DateUtils.DATE_FORMAT.format(adjustedDateFrom.toDateTimeAtStartOfDay().toDate())
                ));
            } else {
                // ошибка в дате 'c': она должна быть первым числом месяца:
                // например, 3.10.12 нужно заменить на 1.10.12
                info.error(String.format(
                        LocalizationUtil.getMessage(RestoServerResources.SSPS_SALARY_RECALC_FROM_BEGIN_DATE_IS_NOT_FIRST_OF_MONTH),
                        DateUtils.DATE_FORMAT.format(from.toDateTimeAtStartOfDay().toDate()),
                        DateUtils.DATE_FORMAT.format(adjustedDateFrom.toDateTimeAtStartOfDay().toDate())
                ));
            }
        }
        // to is an exclusive end, so the message shows the day before each date. For 6 Oct it
        // shows 5 Oct against 31 Oct.
        if (!to.equals(adjustedDateTo)) {
            // Ошибка в дате 'к': это должно быть последнее число месяца.
            // Например, если 6.10.12, то получим ошибку
            info.error(String.format(
                    LocalizationUtil.getMessage(RestoServerResources.SSPS_SALARY_RECALC_UNTIL_DATE_IS_NOT_END_OF_MONTH),
                    DateUtils.DATE_FORMAT.format(to.minusDays(1).toDateTimeAtStartOfDay().toDate()),
                    DateUtils.DATE_FORMAT.format(adjustedDateTo.minusDays(1).toDateTimeAtStartOfDay().toDate())
            ));
        }
        // Every employee in the payment table is checked, not only one. Strategies that overlap
        // the widened period and start on a day other than the 1st are listed with their start
        // dates.
        for (User employee : paymentTable.getAllKeys()) {
            Collection<PaymentStrategy> paymentStrategies = paymentTable.getAllByCriteria(employee, IntervalCriteria.betweenExclusive(adjustedDateFrom.toDateTimeAtStartOfDay().toDate(), adjustedDateTo.toDateTimeAtStartOfDay().toDate()));
            Iterable<PaymentStrategy> strategies = Iterables.filter(paymentStrategies, SALARY_CHANGED_IN_THE_MIDDLE_OF_THE_MONTH);
            if (!Iterables.isEmpty(strategies)) {
                info.error(String.format(
                        LocalizationUtil.getMessage(RestoServerResources.SSPS_SALARY_RECALC_CHANGE_IN_MIDDLE),
                        employee.getName(),
                        Joiner.on(", ").join(
                                Iterables.transform(strategies, Functions.composition(PaymentStrategy.FUNCTION_DATE_FROM, DateUtils.FUNCTION_DATE_FORMAT))
                        )
                ));
            }
        }
        return info;
    }
}
