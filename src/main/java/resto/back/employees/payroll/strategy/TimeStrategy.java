/*
 * Pays an employee for confirmed attendance time by worked minutes rather than by scheduled shift
 * outcomes. recalculate and process share one path: they reassign salary departments on schedule
 * items and attendances, then, only if canProcessSalary allows, rebuild one payment per selected
 * attendance through updatePaymentsForFreeSchedule. That method deletes the attendance's earlier
 * transactions before creating a new one, so rerunning it replaces payments instead of adding to
 * them. process and cleanPenalties also clear penalty data on schedule items and reset their state
 * to UNKNOWN, because this strategy does not judge shifts as kept or missed.
 */
package resto.back.employees.payroll.strategy;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.joda.time.Interval;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.AttendanceType;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.PaymentTable;
import resto.back.employees.PersonalSessionClosedPayment;
import resto.back.employees.ScheduleItemState;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

public class TimeStrategy extends PayrollStrategy {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public TimeStrategy(PaymentTable paymentTable,
                        EmployeeScheduleItemDao scheduleItemDao, EmployeeAttendanceEntriesDao attendanceEntriesDao,
                        TransactionsDao transactionsDao, EntityManager entityManager)
    {
        super(paymentTable, scheduleItemDao, attendanceEntriesDao, transactionsDao, entityManager);
    }

    @Override
    public void recalculate(@NotNull PayrollStrategyRecomputationContext ctx, User employee,
                            Date dateFrom, Date dateTo, PayrollCalculationInfo paymentStrategy)
    {
        // The check runs before any loading or mutation, so a rejected range leaves every schedule
        // item, attendance and transaction untouched.
        PayrollCalculation.assertIntervalIsClosed(new Interval(dateFrom.getTime(), dateTo.getTime()));

        // Schedule items intersecting the range with both bounds inclusive are taken, while
        // attendances are selected by start date with only the lower bound inclusive, so an
        // attendance starting exactly at dateTo is left to the following range.
        final IntervalCriteria<Date> dateCriterionScheduleItems =
                IntervalCriteria.betweenInclusive(dateFrom, dateTo);
        final IntervalCriteria<Date> dateCriterionAttendances =
                IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);

        // Both DAO results are copied into new ArrayLists so the remove below works on a local
        // list and not on what the DAO returned.
        final Collection<EmployeeScheduleItem> scheduleItems = Lists.newArrayList(
                scheduleItemDao.getAllThatIntersects(employee, dateCriterionScheduleItems));
        final Collection<EmployeeAttendanceEntry> attendances = Lists.newArrayList(
                attendanceEntriesDao.getAllByDateFrom(employee, dateCriterionAttendances));

        if (ctx != null) {
            // Excludes the attendance currently being unprocessed so it gets no new payment;
            // remove is a no-op when that entry is absent or null.
            attendances.remove(ctx.getAttendanceBeingUnprocessed());
        }

        // Departments are reassigned before the filter below, so the department predicate reads
        // the values set by the strategy.
        updateAttendanceSalaryDepartmentByStrategy(scheduleItems, paymentStrategy);
        updateAttendanceSalaryDepartmentByStrategy(attendances, paymentStrategy);

        // Entries that reach updatePaymentsForFreeSchedule must be confirmed, or it throws, so
        // this filter is the only thing standing between unconfirmed attendances and that
        // exception.
        final Collection<EmployeeAttendanceEntry> attendanceEntries = PayrollCalculation
                .filterIntervalEntries(paymentStrategy,
                        Lists.newArrayList(Iterables.filter(attendances,
                                PayrollCalculation.fromSameDepartmentAndConfirmedPredicate(null))));

        // When salary processing is not allowed, departments are still updated but existing
        // transactions are neither deleted nor recreated.
        if(canProcessSalary(paymentStrategy)) {
            for (final EmployeeAttendanceEntry entry : attendanceEntries) {
                // Recalculate all payments
                updatePaymentsForFreeSchedule(entry, paymentStrategy);
            }
        }
    }

    /**
     * Returns one interval per attendance starting in [dateFrom, dateTo) in the given department;
     * confirmed entries use their confirmed interval, the rest their personal one, and an open end
     * is closed at currTime, so an entry opened at 09:00 with currTime 11:30 yields 09:00 to
     * 11:30.
     */
    @Override
    public Collection<DateInterval> calculateWorkedIntervalsForNow(
            User employee, DepartmentEntity department, Date dateFrom, Date dateTo,
            @NotNull Date currTime) {
        // Collections2.filter returns a lazy view over the DAO result, iterated once below.
        final Collection<EmployeeAttendanceEntry> attendanceEntries = Collections2.filter(
                attendanceEntriesDao.getAllByDateFrom(employee, IntervalCriteria.betweenIncludingLower(dateFrom, dateTo)),
                Predicates.compose(Predicates.equalTo(department), EmployeeAttendanceEntry.FUNCTION_DEPARTMENT));
        final Collection<DateInterval> result = new ArrayList<DateInterval>();
        for (final EmployeeAttendanceEntry attendanceEntry : attendanceEntries) {
            DateInterval interval = attendanceEntry.isConfirmed()
                    ? EmployeeAttendanceEntry.FUNCTION_DATE_INTERVAL.apply(attendanceEntry)
                    : EmployeeAttendanceEntry.FUNCTION_PERSONAL_DATE_INTERVAL.apply(attendanceEntry);

            // Unclosed intervals have dateTo == null
            if (interval.getDateTo() == null)
                interval.setTo(currTime);

            result.add(interval);
        }
        return result;
    }

    @Override
    public void undoProcess(EmployeeAttendanceEntry attendanceEntry, PayrollCalculationInfo paymentSettings,
                            @NotNull Date now, boolean clearPenaltyOverrides) {
        // No strategy-specific undo is needed here; the shared attendance undo from the base class
        // does all of it.
        undoProcessAttendanceEntry(attendanceEntry, paymentSettings, now, clearPenaltyOverrides);
    }

    /**
     * Unlike recalculate, departments are updated on every attendance in allAttendances but
     * payments are rebuilt only for filteredAttendances, and that same collection instance is
     * returned.
     */
    @NotNull
    @Override
    public Collection<EmployeeAttendanceEntry> process(EmployeeScheduleItem scheduleItem,
                                                       Collection<EmployeeAttendanceEntry> allAttendances,
                                                       Collection<EmployeeAttendanceEntry> filteredAttendances,
                                                       @NotNull PayrollCalculationInfo paymentStrategy,
                                                       Date now, boolean clearPenaltyOverrides) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("processScheduleItem(%s, %s)", scheduleItem, now));
        }

        // Penalty overrides and miss penalties are cleared unconditionally, even when salary
        // processing is disabled below.
        cleanPenaltyOverrides(scheduleItem);

        deleteMissPenaltiesOf(scheduleItem);

        updateAttendanceSalaryDepartmentByStrategy(Collections.singleton(scheduleItem), paymentStrategy);
        updateAttendanceSalaryDepartmentByStrategy(allAttendances, paymentStrategy);

        if(canProcessSalary(paymentStrategy)) {
            for (final EmployeeAttendanceEntry entry : filteredAttendances) {
                // Pay for worked time
                updatePaymentsForFreeSchedule(entry, paymentStrategy);
            }
        }

        // The item is saved only when its state actually changes, so an item already in UNKNOWN
        // causes no write.
        if (scheduleItem.getState() != ScheduleItemState.UNKNOWN) {
            if (LOG.isTraceEnabled())
                LOG.trace(String.format("change %s state: %s -> %s)",
                        scheduleItem, scheduleItem.getState(), ScheduleItemState.UNKNOWN));
            scheduleItem.setState(ScheduleItemState.UNKNOWN);
            entityManager.mergeSaveOrUpdate(scheduleItem);
        }

        return filteredAttendances;
    }

    /**
     * Calculate and charge payments by terms of free schedule
     */
    private void updatePaymentsForFreeSchedule(
            EmployeeAttendanceEntry attendanceEntry,
            PayrollCalculationInfo payrollCalculationInfo)
    {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("updatePaymentsForFreeSchedule(%s)", attendanceEntry));
        }

        // Precondition: only confirmed attendances are paid; an unconfirmed one aborts with an
        // IllegalArgument built by Exceptions.
        if (!attendanceEntry.isConfirmed()) {
            throw Exceptions.illegalArgument("AttendanceEntry %s with interval %s should be confirmed!",
                    attendanceEntry, attendanceEntry.getDateInterval());
        }

        // Old transactions are removed first; if the new sum turns out zero or negative, the
        // attendance ends up with no payment at all.
        PayrollCalculation.deleteTransactionsOf(this.transactionsDao, attendanceEntry);
        final Date transactionDate = getTransactionDate(attendanceEntry);

        final DateInterval workedInterval = attendanceEntry.getDateInterval();
        long workedMinutes = workedInterval.getLengthMinutesForLocalTimes();
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("worked %s minutes by free schedule on attendance with %s", workedMinutes, workedInterval));
        }

        BigDecimal paymentSum = this.paymentTable.calcPaymentSumFor(payrollCalculationInfo, workedMinutes);

        // Example: 450 worked minutes for which the payment table returns 900, with an attendance
        // type whose coefficient is 1.5, gives a single transaction of 1350 whose comment carries
        // both the processed text and the type suffix.
        if (paymentSum.signum() > 0) {
            StringBuilder comment = new StringBuilder();

            comment.append(String.format(
                    LocalizationUtil.getMessage(RestoServerResources.PC_PROCESSED),
                    formatHourAndMinuteString(workedMinutes),
                    DateUtils.DATETIME_FORMAT.format(workedInterval.getDateFrom()),
                    DateUtils.DATETIME_FORMAT.format(workedInterval.getDateTo())));

            // Correct payment sum by attendance type
            AttendanceType type = attendanceEntry.getAttendanceType();
            if (type != null) {
                if (LOG.isTraceEnabled())
                    LOG.trace(String.format("will use pay koeff %s from attendanceType %s",
                            type.getPayKoeff(), type.getName()));

                // Without an attendance type the table sum is paid unscaled and the comment has no
                // type suffix.
                paymentSum = paymentSum.multiply(type.getPayKoeff());

                if (LOG.isTraceEnabled())
                    LOG.trace(String.format("corrected payment sum %s", paymentSum));

                comment.append(String.format(
                        LocalizationUtil.getMessage(RestoServerResources.PC_BY_TYPE),
                        type.getNotation(),
                        type.getPayKoeffAsPercent()));
            }

            PersonalSessionClosedPayment transaction =
                    new PersonalSessionClosedPayment(transactionDate, paymentSum, attendanceEntry);
            transaction.setComment(comment.toString());
            transaction.mergeSaveOrUpdate();
        }
    }

    @Override
    public void cleanPenalties(User employee, Date dateFrom, Date dateTo) {
        // Unlike recalculate, both bounds are exclusive here, so schedule items that only touch
        // dateFrom or dateTo are left alone.
        final IntervalCriteria<Date> dateCriterion = IntervalCriteria.betweenExclusive(dateFrom, dateTo);
        final Collection<EmployeeScheduleItem> scheduleItems = scheduleItemDao.getAllThatIntersectsCopy(employee, dateCriterion);
        for (final EmployeeScheduleItem scheduleItem : scheduleItems) {
            // Removal of punishment for missed working shift
            deleteMissPenaltiesOf(scheduleItem);

            // Cancellation Penalties
            cleanPenaltyOverrides(scheduleItem);

            // Restoring status and resetting the cancellation of penalties
            scheduleItem.setState(ScheduleItemState.UNKNOWN);
            // All three cancellation flags are cleared together with the state, so a later
            // processing run starts from an item with no manual decisions.
            scheduleItem.setEarlyPenaltyCancel(null);
            scheduleItem.setLatePenaltyCancel(null);
            scheduleItem.setMissPenaltyCancel(null);

            scheduleItem.merge();
        }
    }
}
