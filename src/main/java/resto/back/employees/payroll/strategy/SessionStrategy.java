/*
 * Computes pay and penalties one schedule item (work session) at a time. Both process overloads
 * and recalculate run updateAttendanceSalaryDepartmentByStrategy on the schedule items and their
 * attendance entries, then pass each item to processScheduleItem. They pass the full attendance
 * set together with a subset filtered by the payment settings. processScheduleItem derives the
 * item's state, writes payments for confirmed entries, creates late, early and miss penalties, and
 * trims the item's penalty override to the penalties actually created.
 * calculateWorkedIntervalsForNow works apart from that path: it clips attendance intervals to one
 * department's schedule items. All work goes through the DAOs and entity manager passed to the
 * superclass.
 */
package resto.back.employees.payroll.strategy;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.AutoPenaltyType;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.MissPenalty;
import resto.back.employees.PaymentTable;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.employees.PenaltyOverride;
import resto.back.employees.ScheduleItemState;
import resto.back.employees.SchedulePenalty;
import resto.back.employees.SchedulePenaltyType;
import resto.back.employees.ScheduleType;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.Pair;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Версия стратегирования, когда расчет зарплаты и пенальти сотруднику идет по понятию
 * одного рабочего периода (элемента расписания).
 */
public class SessionStrategy extends PayrollStrategy {

    /**
     * Used only for trace output, and always behind isTraceEnabled so the format strings are built
     * only while tracing.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public SessionStrategy(PaymentTable paymentTable,
                           EmployeeScheduleItemDao scheduleItemDao,
                           EmployeeAttendanceEntriesDao attendanceEntriesDao,
                           TransactionsDao accDao,
                           EntityManager entityManager) {
        super(paymentTable, scheduleItemDao, attendanceEntriesDao, accDao, entityManager);
    }

    /**
     * Takes the caller's attendance collections as they are and always asks for miss-penalty
     * cleanup (withCleanup true). The department update runs on the item and on all attendances
     * before processing, so processScheduleItem sees the updated values.
     */
    @Override
    @NotNull
    public List<EmployeeAttendanceEntry> process(
            EmployeeScheduleItem scheduleItem,
            Collection<EmployeeAttendanceEntry> allAttendances,
            Collection<EmployeeAttendanceEntry> filteredAttendances,
            @NotNull PayrollCalculationInfo paymentStrategy,
            Date now,
            boolean clearPenaltyOverrides) {
        updateAttendanceSalaryDepartmentByStrategy(Collections.singleton(scheduleItem), paymentStrategy);
        updateAttendanceSalaryDepartmentByStrategy(allAttendances, paymentStrategy);
        return processScheduleItem(
                        null, scheduleItem, allAttendances,
                        filteredAttendances, paymentStrategy, now,
                        clearPenaltyOverrides, true);
    }

    /**
     * Loads the attendance itself: every entry for the item, narrowed first by
     * filterIntervalEntries against the settings, then by filterAttendances against the item, then
     * minus excludedAttendances.
     */
    public Collection<EmployeeAttendanceEntry> process(
            EmployeeScheduleItem scheduleItem,
            @NotNull PayrollCalculationInfo paymentStrategy,
            @NotNull List<EmployeeAttendanceEntry> excludedAttendances,
            Date now,
            boolean clearPenaltyOverrides,
            boolean withCleanup
    ) {
        Collection<EmployeeAttendanceEntry> allAttendances =
                PayrollCalculation.selectAllAttendancesFor(attendanceEntriesDao, scheduleItem);
        Collection<EmployeeAttendanceEntry> filteredAttendances = PayrollCalculation.filterAttendances(scheduleItem,
                PayrollCalculation.filterIntervalEntries(paymentStrategy, allAttendances));
        // Excluded entries leave only the filtered set. allAttendances keeps them, so they still
        // prevent a MISSED state and still feed the late and early penalty checks, which read the
        // full set.
        filteredAttendances.removeAll(excludedAttendances);
        updateAttendanceSalaryDepartmentByStrategy(Collections.singleton(scheduleItem), paymentStrategy);
        updateAttendanceSalaryDepartmentByStrategy(allAttendances, paymentStrategy);
        return processScheduleItem(
                null, scheduleItem, allAttendances,
                filteredAttendances, paymentStrategy,
                now, clearPenaltyOverrides, withCleanup);
    }

    /**
     * Picks schedule items by start date within the period and keeps those of the given
     * department. Each attendance entry intersecting an item adds its interval clipped to that
     * item, so an entry spanning two items contributes to both.
     */
    @Override
    public Collection<DateInterval> calculateWorkedIntervalsForNow(
            User employee,
            DepartmentEntity department,
            Date dateFrom,
            Date dateTo,
            @NotNull final Date currTime) {

        final IntervalCriteria<Date> period = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);

        // The department test composes equalTo(department) with the item's department function.
        // Copying the lazy filtered view into a list evaluates the filter once.
        final Collection<EmployeeScheduleItem> scheduleItems =
                Lists.newArrayList(Collections2.filter(
                        scheduleItemDao.getAllByDateFrom(employee, period),
                        Predicates.compose(Predicates.equalTo(department), EmployeeScheduleItem.FUNCTION_DEPARTMENT)));

        final Collection<DateInterval> result = new ArrayList<DateInterval>(scheduleItems.size());
        for (EmployeeScheduleItem scheduleItem : scheduleItems) {
            DateInterval scheduleInterval = scheduleItem.getDateInterval();
            Collection<EmployeeAttendanceEntry> attendanceEntries =
                    attendanceEntriesDao.getAllThatIntersects(scheduleItem.getEmployee(),
                            scheduleInterval.toBetweenExclusive());
            for (EmployeeAttendanceEntry attendanceEntry : attendanceEntries) {
                DateInterval interval;
                // Confirmed entries use their own interval. Unconfirmed ones use the personal
                // interval taken from FUNCTION_PERSONAL_DATE_INTERVAL.
                if (attendanceEntry.isConfirmed()) {
                    interval = EmployeeAttendanceEntry.FUNCTION_DATE_INTERVAL.apply(attendanceEntry);
                } else {
                    interval = EmployeeAttendanceEntry.FUNCTION_PERSONAL_DATE_INTERVAL.apply(attendanceEntry);
                }
                // An entry with no end yet counts as lasting until currTime. For example, a
                // clock-in at 10:00 with currTime 12:30 gives 10:00–12:30 before clipping.
                if (interval.getDateTo() == null)
                    interval.setTo(currTime);
                // The interval is clipped to the schedule item, so an entry from 08:40 to 12:30 on
                // a 09:00–17:00 item yields 09:00–12:30. A null intersection is skipped.
                CollectionUtils.addIgnoreNull(
                        result,
                        interval.intersect(scheduleInterval)
                );
            }
        }
        return result;
    }

    /**
     * Reprocesses every schedule item intersecting the period, with new Date() as now, without
     * clearing overrides and without miss-penalty cleanup. The return value of processScheduleItem
     * is discarded here.
     */
    @Override
    public void recalculate(
            @NotNull PayrollStrategyRecomputationContext context, User user, Date dateFrom, Date dateTo,
            PayrollCalculationInfo paymentStrategy) {
        IntervalCriteria<Date> dateCriterion = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);
        final Collection<EmployeeScheduleItem> scheduleItems =
                Lists.newArrayList(scheduleItemDao.getAllThatIntersects(user, dateCriterion));
        // This period-wide list only feeds the department update below; each item reloads its own
        // entries inside the loop.
        Collection<EmployeeAttendanceEntry> attendances =
                Lists.newArrayList(
                        attendanceEntriesDao.getAllByDateFrom(user, dateCriterion));

        // The entry being unprocessed is dropped here and again from each item's set, so
        // recalculation runs as if it were already gone. Without a context nothing is removed.
        if (null != context)
            attendances.remove(context.getAttendanceBeingUnprocessed());

        updateAttendanceSalaryDepartmentByStrategy(scheduleItems, paymentStrategy);
        updateAttendanceSalaryDepartmentByStrategy(attendances, paymentStrategy);

        for (EmployeeScheduleItem scheduleItem : scheduleItems) {
            Collection<EmployeeAttendanceEntry> allAttendances =
                    PayrollCalculation.selectAllAttendancesFor(attendanceEntriesDao, scheduleItem);
            if (null != context)
                allAttendances.remove(context.getAttendanceBeingUnprocessed());

            Collection<EmployeeAttendanceEntry> filteredAttendances = PayrollCalculation.filterAttendances(scheduleItem,
                    PayrollCalculation.filterIntervalEntries(paymentStrategy, allAttendances));
            processScheduleItem(
                    context,
                    scheduleItem,
                    allAttendances,
                    filteredAttendances,
                    paymentStrategy,
                    new Date(),
                    false,
                    false);
        }

    }

    /**
     * Delegates unchanged to the shared undo logic in the superclass.
     */
    @Override
    public void undoProcess(EmployeeAttendanceEntry attendanceEntry,
                            PayrollCalculationInfo paymentSettings,
                            @NotNull Date now,
                            boolean clearPenaltyOverrides) {
        super.undoProcessAttendanceEntry(attendanceEntry, paymentSettings, now, clearPenaltyOverrides);
    }

    /**
     * Итеративно обработать пенальти и расчеты для интервала
     *
     * @param context            контекст перепроведения, если он есть.
     * @param paymentStrategy    настройки расчета оплаты
     * @param now                текущая дата
     * @return подтвержденные явки сотрудника, за которые начисляется оплата
     */
    protected List<EmployeeAttendanceEntry> processScheduleItem(
            @Nullable PayrollStrategyRecomputationContext context,
            EmployeeScheduleItem scheduleItem,
            Collection<EmployeeAttendanceEntry> allAttendances,
            Collection<EmployeeAttendanceEntry> filteredAttendances,
            PayrollCalculationInfo paymentStrategy,
            Date now,
            boolean clearPenaltyOverrides,
            boolean withCleanup) {
        if (LOG.isTraceEnabled())
            LOG.trace(String.format("processScheduleItem(%s, %s)", scheduleItem, now));

        // Items the settings do not apply to are skipped entirely: no state change, no payments,
        // no penalty work, and an empty list is returned.
        if (!PayrollCalculation.isApplicableIntervalEntry(paymentStrategy, scheduleItem))
            return Collections.emptyList();
        // Overrides are cleared and old miss penalties deleted before anything is recomputed, so
        // the code below starts from the cleared state.
        if (clearPenaltyOverrides)
            cleanPenaltyOverrides(scheduleItem);

        if (withCleanup)
            deleteMissPenaltiesOf(scheduleItem);

        // The state starts UNKNOWN. Any confirmed entry sets WORKED. An unconfirmed entry starting
        // before the item's end sets WORKING, but only while still UNKNOWN, so WORKED wins in any
        // order. For example, [unconfirmed 09:05, confirmed 13:00] goes UNKNOWN → WORKING →
        // WORKED.
        ScheduleItemState state = ScheduleItemState.UNKNOWN;

        List<EmployeeAttendanceEntry> attendanceEntriesPayFor =
                Lists.newArrayListWithExpectedSize(filteredAttendances.size());

        Date dateTo = scheduleItem.getDateTo();
        for (EmployeeAttendanceEntry attendanceEntry : filteredAttendances) {
            if (attendanceEntry.isConfirmed()) {
                state = ScheduleItemState.WORKED;
                attendanceEntriesPayFor.add(attendanceEntry);
            } else if (state == ScheduleItemState.UNKNOWN && attendanceEntry.getDateFrom().before(dateTo)) {
                state = ScheduleItemState.WORKING;
            }
        }

        // Only confirmed filtered entries are paid, and only when the settings allow salary
        // processing.
        if (canProcessSalary(paymentStrategy)) {
            updatePaymentsForScheduleItem(scheduleItem, attendanceEntriesPayFor);
        }

        // Если интервал уже закончился, а явок у сотрудника в нем нет, это прогул.
        boolean missed = dateTo.before(now) && allAttendances.isEmpty();
        if (missed)
            state = ScheduleItemState.MISSED;


        ScheduleType scheduleType = scheduleItem.getScheduleType();
        // Penalties are evaluated only when the schedule type is absent or penalty-enabled, and
        // only once per (strategy, settings) pair within a recalculation context. When salary
        // processing is off, actualPenalties stays empty, so every override entry is removed
        // below.
        if ((scheduleType == null || scheduleType.isPenaltyEnabled())
                && (
                    null == context
                            || !context.hasStrategyBeenProcessed(new Pair(this, paymentStrategy))
                )
        ) {
            Set<PenaltyOrBonusType> actualPenalties = new HashSet<>();

            if (canProcessSalary(paymentStrategy)) {
                Set<PenaltyOrBonusType> autoCreatedPenalties =
                        autoCreatePenalties(scheduleItem, allAttendances);
                actualPenalties.addAll(autoCreatedPenalties);

                if (missed && !scheduleItem.isMissPenaltyCanceled()) {
                    Set<PenaltyOrBonusType> missPenalties = createMissPenalties(scheduleItem);
                    actualPenalties.addAll(missPenalties);
                }
            }
            // Оставить актуальные штрафы
            updateScheduleItemOverrides(scheduleItem, actualPenalties);
        }
        // The item is saved only when its state actually changes, with updating() called before
        // the change.
        if (scheduleItem.getState() != state) {
            if (LOG.isTraceEnabled())
                LOG.trace(String.format("change %s state: %s -> %s)", scheduleItem, scheduleItem.getState(), state));
            scheduleItem.updating();
            scheduleItem.setState(state);
            entityManager.mergeSaveOrUpdate(scheduleItem);
        }

        return attendanceEntriesPayFor;
    }

    /**
     * Builds a transaction for each miss penalty of the schedule type. Only types for which
     * createPenaltyPayment returned a transaction count as actual.
     */
    private Set<PenaltyOrBonusType> createMissPenalties(EmployeeScheduleItem scheduleItem) {
        Set<PenaltyOrBonusType> actualPenalties = new HashSet<>();
        Set<MissPenalty> penalties = MissPenalty.getPenaltiesFor(scheduleItem.getScheduleType());
        for (MissPenalty penalty : penalties) {
            PenaltyOrBonusTransaction penaltyPayment = createPenaltyPayment(scheduleItem, penalty, null);
            if (null != penaltyPayment)
                actualPenalties.add(penaltyPayment.getPenaltyOrBonusType());
        }
        return actualPenalties;
    }

    /**
     * Keeps in the item's override only the penalty types that were just created. An override left
     * empty is unlinked from the item, and the item saved, before the override is deleted.
     */
    private void updateScheduleItemOverrides(
            EmployeeScheduleItem scheduleItem,
            Set<PenaltyOrBonusType> actualPenalties) {
        PenaltyOverride penaltyOverride = scheduleItem.getPenaltyOverride();
        if (null != penaltyOverride) {
            // The key set is copied because entries are removed from the override while iterating.
            for (PenaltyOrBonusType penaltyOrBonusType : new HashSet<>(penaltyOverride.getPenaltyMap().keySet())) {
                if (!actualPenalties.contains(penaltyOrBonusType)) {
                    penaltyOverride.remove(penaltyOrBonusType);
                }
            }

            if (!penaltyOverride.isEmpty()) {
                penaltyOverride.updating();
                penaltyOverride.mergeSaveOrUpdate();
            } else {
                scheduleItem.updating();
                scheduleItem.setPenaltyOverrideId(null);
                scheduleItem.mergeSaveOrUpdate();
                penaltyOverride.delete();
            }
        }
    }

    /**
     * The late penalty measures from the item's start to the start of the first entry. The early
     * penalty measures from the end of the last entry to the item's end. Both rely on the
     * iteration order of the collection for first and last.
     */
    private Set<PenaltyOrBonusType> autoCreatePenalties(
        EmployeeScheduleItem scheduleItem,
        Collection<EmployeeAttendanceEntry> attendanceEntries) {
        if (LOG.isTraceEnabled())
            LOG.trace(String.format("autoCreatePenalties(%s)", scheduleItem));

        Set<PenaltyOrBonusType> actualPenalties = new HashSet<>();
        if (!attendanceEntries.isEmpty()) {
            if (!scheduleItem.isLatePenaltyCanceled()) {
                EmployeeAttendanceEntry firstAttendanceEntry = CollectionsUtil.firstOf(attendanceEntries);
                Date from = scheduleItem.getDateFrom();
                Date to = firstAttendanceEntry.getDateFrom();
                // For example, an item at 09:00 with the first entry at 09:20 gives 20 minutes,
                // and getPenalty then chooses among LATE penalties with thresholds below 20.
                int tresholdMinutes = new DateInterval(from, to).getLengthMinutes();
                AutoPenaltyType penaltyType = getPenalty(tresholdMinutes, SchedulePenaltyType.LATE);

                if (null != penaltyType) {
                    // вычисляем штраф.
                    PenaltyOrBonusTransaction penaltyPayment =
                            createPenaltyPayment(scheduleItem, penaltyType, firstAttendanceEntry);
                    if (null != penaltyPayment) {
                        actualPenalties.add(penaltyType);
                    }
                }
            }

            if (!scheduleItem.isEarlyPenaltyCanceled()) {
                EmployeeAttendanceEntry lastAttendanceEntry = CollectionsUtil.lastOf(attendanceEntries);
                // The early check runs only when the last entry is confirmed. Otherwise no early
                // penalty is created for this item.
                if (lastAttendanceEntry.isConfirmed()) {
                    Date from = lastAttendanceEntry.getDateTo();
                    Date to = scheduleItem.getDateTo();
                    int tresholdMinutes = new DateInterval(from, to).getLengthMinutes();

                    AutoPenaltyType penaltyType = getPenalty(tresholdMinutes, SchedulePenaltyType.EARLY);
                    if (null != penaltyType) {
                        // вычисляем штраф.
                        PenaltyOrBonusTransaction penaltyPayment =
                                createPenaltyPayment(scheduleItem, penaltyType, lastAttendanceEntry);
                        if (null != penaltyPayment) {
                            actualPenalties.add(penaltyType);
                        }
                    }
                }
            }
        }

        return actualPenalties;
    }


    /**
     * Picks the penalty of the requested type with the largest threshold strictly below the
     * minutes. With thresholds 0, 15 and 30, 15 minutes picks 0 and 16 picks 15. It returns null
     * when every threshold is at least the minutes. On equal thresholds the first one found is
     * kept. All undeleted penalty types are loaded on each call.
     */
    @Nullable
    private SchedulePenalty getPenalty(int lateMinutes, SchedulePenaltyType penaltyType) {
        Collection<PenaltyOrBonusType> penaltyOrBonusTypes =
                entityManager.getAllNotDeletedCopy(PenaltyOrBonusType.class);
        SchedulePenalty r = null;
        int maxTreshold = Integer.MIN_VALUE;
        for (PenaltyOrBonusType type : penaltyOrBonusTypes) {
            if (!(type instanceof SchedulePenalty))
                continue;
            SchedulePenalty candidate = (SchedulePenalty) type;
            if (candidate.getType() == penaltyType
                    && candidate.getTresholdMinutes() < lateMinutes
                    && candidate.getTresholdMinutes() > maxTreshold
                    ) {

                r = candidate;
                maxTreshold = candidate.getTresholdMinutes();
            }
        }
        return r;
    }

}
