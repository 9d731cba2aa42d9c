/*
 * Turns a closed personal work session into an employee attendance record, either by creating a
 * new one or by merging it into attendances that already exist. process first validates the
 * session and rounds its interval. It then looks up attendances in a slightly widened window and
 * keeps those that AttendancesToMergeFilter accepts. With no match, a new attendance is saved and
 * handed to payroll. With a single auto-closed match, the event is ignored. Otherwise one
 * attendance becomes the merge base; every other match that is not manually confirmed is undone in
 * payroll and deleted, and the base is stretched to the covering intervals.
 */
package resto.back.employees;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Interval;

import resto.RestoException;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.SalarySettingsDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.event.BackEvents;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.replication.dao.ReplicationDao;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class PersonalSessionCloseProcessor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * A session longer than this is treated as bad front data and throws, rather than being
     * quietly ignored.
     */
    private static final int PERSONAL_SESSION_MAX_DURATION_YEARS = 10;

    private final EntityManager entityManager;
    private final EmployeeAttendanceEntriesDao attendancesDao;
    private final PayrollCalculation payrollCalculation;
    private final ReplicationDao replicationDao;

    public PersonalSessionCloseProcessor(EntityManager entityManager, EmployeeAttendanceEntriesDao attendancesDao, PayrollCalculation payrollCalculation, ReplicationDao replicationDao) {
        this.entityManager = entityManager;
        this.attendancesDao = attendancesDao;
        this.payrollCalculation = payrollCalculation;
        this.replicationDao = replicationDao;
    }

    /**
     * isAutoConfirm chooses which DAO query and filter rule are used, and whether the merge base's
     * confirmed dates are overwritten. The method returns with no change for ignorable events, and
     * throws RestoException for malformed ones.
     */
    public void process(PersonalSessionClosedEvent closeEvent, boolean isAutoConfirm){
        Interval eventInterval = computeEventIntervalOrNull(closeEvent);
        if (eventInterval == null) {
            return;
        }
        Collection<EmployeeAttendanceEntry> attendances = selectIntersectingAttendances(closeEvent, eventInterval, isAutoConfirm);

        if (attendances.isEmpty()) {
            final EmployeeAttendanceEntry attendance = createNewAttendance(closeEvent, eventInterval);
            attendance.save();
            payrollCalculation.processNewAttendanceEntry(attendance);
            return;
        }

        // A lone auto-closed match is not extended; the event is reported and dropped. With
        // several matches, an auto-closed entry can still be merged, and updateExistingAttendance
        // then clears its flag.
        if(attendances.size() == 1 && attendances.iterator().next().isAutoClosed()){
            BackEvents.fireIgnoreEventAssignedAutoClosedAttendance(closeEvent, attendances.iterator().next());
            LOG.warn.format("Ignoring PersonalSessionCloseEvent %s cause assigned to autoclosed attendance: %s",closeEvent.getDateClosed(),attendances.iterator().next().getId());
            return;
        }

        if (attendances.size() > 1) {
            // Этого не должно быть
            LOG.warn.format("Found %s attendances entries for employee %s for event with %s interval", attendances.size(), closeEvent.getEmployee().getName(), eventInterval);
        }

        // Ищем событие, которое можно переиспользовать
        EmployeeAttendanceEntry mergeBase = getMergeBaseOrNull(attendances);
        // Without a manually confirmed match, the base is the first entry in the filtered
        // collection's iteration order, which follows the order the DAO returned.
        if (mergeBase == null) {
            mergeBase = attendances.iterator().next();
        }

        // Both cover intervals start as the event interval and grow over the matches. The
        // personal-session one grows only over attendances made by personal session; the confirmed
        // one grows over all of them. Example: event 10:00–12:00 and an attendance confirmed
        // 09:00–11:00 give a confirmed cover of 09:00–12:00.
        DateInterval coverPersonalSessionInterval = new DateInterval(eventInterval);
        DateInterval coverConfirmedInterval = new DateInterval(eventInterval);

        boolean buildMergeEvent = false;

        for (EmployeeAttendanceEntry attendance : attendances) {
            if (attendance.isByPersonalSession()) {
                coverPersonalSessionInterval = calcCoverInterval(attendance.getPersonalSessionDateInterval(), coverPersonalSessionInterval);
            }
            coverConfirmedInterval = calcCoverInterval(attendance.getDateInterval(), coverConfirmedInterval);

            // Only the merge base and manually confirmed entries survive. Setting buildMergeEvent
            // forces updateExistingAttendance to log the change and fire its own merge event for
            // the base.
            if (!mergeBase.getId().equals(attendance.getId()) && !attendance.isConfirmedManually()) {
                // удаляем учет
                BackEvents.fireAttendanceEntryMerge(attendance, eventInterval, true);
                // Payroll results for the entry are undone before the entry itself is deleted.
                payrollCalculation.undoProcessAttendanceEntry(attendance, new Date(), true);
                attendance.delete();
                buildMergeEvent = true;
            }
        }

        updateExistingAttendance(mergeBase, closeEvent, eventInterval, coverConfirmedInterval, coverPersonalSessionInterval, isAutoConfirm, buildMergeEvent);
    }

    @Nullable
    private Interval computeEventIntervalOrNull(PersonalSessionClosedEvent closeEvent){
        // Both ends are rounded with EmployeeAttendanceEntry.roundDate, so the interval lines up
        // with the rounding applied to attendances. A null result means the event is to be
        // ignored.
        return isEventIntervalValid(closeEvent)
                ? new Interval(EmployeeAttendanceEntry.roundDate(new DateTime(closeEvent.getDateOpened())), EmployeeAttendanceEntry.roundDate(new DateTime(closeEvent.getDateClosed())))
                : null;
    }

    /**
     * Hard errors throw: closed before opened, a missing role, or more than ten years. Soft
     * problems fire an ignore event and return false: a start before the restricting date, or more
     * days than the auto-close setting. The setting is read before any check runs.
     */
    private boolean isEventIntervalValid(PersonalSessionClosedEvent closeEvent){
        final int maxDaysAttendance = RestoServiceLocator.get(SalarySettingsDao.class).getOrCreateSingleton().getDaysAutomaticCloseAttendance();

        if (closeEvent.getDateClosed().before(closeEvent.getDateOpened())) {
            throw RestoException.format("Personal session closed before attendance opened: %s < %s. Event: %s",
                    DateUtils.format(DateUtils.TIMESTAMP_FORMAT, closeEvent.getDateClosed()),
                    DateUtils.format(DateUtils.TIMESTAMP_FORMAT, closeEvent.getDateOpened()),
                    closeEvent
            );
        }

        if(closeEvent.getRole() == null) {
            throw RestoException.format("Front data are incorrect! The role is not set in %s", closeEvent);
        }

        if (DateUtils.getYearsBetween(closeEvent.getDateOpened(), closeEvent.getDateClosed()) > PERSONAL_SESSION_MAX_DURATION_YEARS) {
            throw RestoException.format("Front data are incorrect! Duration is longer than %d years in %s", PERSONAL_SESSION_MAX_DURATION_YEARS, closeEvent);
        }

        Date restrictingDate = getRestrictingDate(closeEvent);
        // Если вдруг действительно пришло сообщение о сессии раньше дат закрытия периода, отклоняем такую сессию
        if (closeEvent.getDateOpened().before(restrictingDate)) {
            LOG.warn.format("Ignoring PersonalSessionClosedEvent with start date before client period start date: %s < %s in %s",
                    DateUtils.format(DateUtils.TIMESTAMP_FORMAT, closeEvent.getDateOpened()),
                    DateUtils.format(DateUtils.TIMESTAMP_FORMAT, restrictingDate),
                    closeEvent);
            BackEvents.fireIgnoreEvent(closeEvent, restrictingDate);
            return false;
        }

        // Если диапазон сессии превышает допустимое число дней, сессия не учитывается и попадает в эвент
        if (DateUtils.getDaysBetween(closeEvent.getDateOpened(), closeEvent.getDateClosed()) > maxDaysAttendance) {
            LOG.warn.format("Duration is longer than %d days in %s. This attendance had already closed automatically", maxDaysAttendance, closeEvent);
            BackEvents.fireIgnoreEvent(closeEvent, maxDaysAttendance);
            return false;
        }

        return true;
    }

    @NotNull
    private Date getRestrictingDate(PersonalSessionClosedEvent event) {
        // The restricting date is the latest of three dates: the client period start, the close
        // date of the event's department, and the close date of the salary department in the
        // payment strategy active at session start. Under nullsFirst ordering, a missing date
        // loses to any present one.
        final Date clientStartDate = entityManager.getClientPeriodStartDate();
        final Date currentDepartmentCloseDate = event.getDepartment() == null ? null : event.getDepartment().getPeriodCloseDate();
        final PaymentStrategy ps = getPaymentStrategyAt(event.getEmployee(), event.getDateOpened());
        final Date salaryDepartmentCloseDate = ps == null || ps.getSalaryDepartment() == null ? null : ps.getSalaryDepartment().getPeriodCloseDate();
        return Ordering.<Date>natural().nullsFirst().max(clientStartDate, currentDepartmentCloseDate, salaryDepartmentCloseDate);
    }

    @Nullable
    private static PaymentStrategy getPaymentStrategyAt(@NotNull final User employee, @NotNull final Date eventDate) {
        // Among the strategies that cover eventDate, the one with the latest getDateTo wins; on a
        // tie the first one found is kept. The result is null when no strategy matches.
        PaymentStrategy result = null;
        final PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);

        for (final PaymentStrategy newPs: paymentTable.getAllByIntersection(employee, eventDate, eventDate)) {
            if (result == null || newPs.getDateTo().after(result.getDateTo())) {
                result = newPs;
            }
        }

        return result;
    }

    /**
     * Возвращаем интервалы, в которые попало событие
     * @return список интервалов
     */
    private Collection<EmployeeAttendanceEntry> selectIntersectingAttendances(@NotNull PersonalSessionClosedEvent closeEvent, @NotNull Interval closeEventInterval, boolean isAutoConfirm) {
        // The window is widened by 1 ms before the start and by 1 minute after the end, both
        // inclusive, so attendances touching the edges are found. Example: event 10:00–12:00 gives
        // a search from 09:59:59.999 to 12:01:00. Auto-confirm searches by attendance dates;
        // otherwise the search uses personal-session dates.
        IntervalCriteria<Date> searchInterval = IntervalCriteria.betweenInclusive(closeEventInterval.getStart().minusMillis(1).toDate(), closeEventInterval.getEnd().plusMinutes(1).toDate());
        Collection<EmployeeAttendanceEntry> intersectingAttendances;
        if (isAutoConfirm) {
            intersectingAttendances = attendancesDao.getAllThatIntersectsCopy(closeEvent.getEmployee(), searchInterval);
        } else {
            intersectingAttendances = attendancesDao.getAllThatIntersectsByPersonalSessionDates(closeEvent.getEmployee(), searchInterval);
        }
        // Collections2.filter returns a lazy view, so the predicate is evaluated again on every
        // size() call and every iteration over the result.
        return Collections2.filter(intersectingAttendances, new AttendancesToMergeFilter(closeEvent, closeEventInterval, isAutoConfirm));
    }

    /**
     * Предикат фильтрации интервалов.
     */
    private class AttendancesToMergeFilter implements Predicate<EmployeeAttendanceEntry> {
        /** Событие, по которому мы сейчас создадим интервал посещаемости */
        @NotNull
        private final PersonalSessionClosedEvent closeEvent;
        /** Интервал из события */
        @NotNull
        private final Interval closeEventInterval;

        /**
         * Chooses which condition counts as an intersection in isIntersectsWithEvent.
         */
        private final boolean autoConfirm;


        public AttendancesToMergeFilter(@NotNull PersonalSessionClosedEvent closeEvent, @NotNull Interval closeEventInterval, boolean autoConfirm) {
            this.closeEvent = closeEvent;
            this.closeEventInterval = closeEventInterval;
            this.autoConfirm = autoConfirm;
        }

        @Override
        public boolean apply(EmployeeAttendanceEntry attendance) {
            final AttendanceType defaultType = EmployeesService.getDefaultAttendanceType(attendance);
            return
                    (!attendance.hasType() || Objects.equals(defaultType, attendance.getAttendanceType()))
                    &&
                    closeEvent.isInSameDepartment(attendance)
                    &&
                    entityManager.isInPeriod(attendance.getDateFrom())
                    &&
                    (
                            attendance.isOpenedByPersonalSession(closeEventInterval.getStart())
                            ||
                            isIntersectsWithEvent(attendance)
                    )
                    &&
                    Objects.equals(closeEvent.getRole(), attendance.getEffectiveRole());
        }

        /**
         * In auto-confirm mode any confirmed entry qualifies. Otherwise only entries that have a
         * personal-session end and are not yet confirmed qualify.
         */
        private boolean isIntersectsWithEvent(EmployeeAttendanceEntry entry) {
            final boolean isIntersectsWithEvent;
            if (autoConfirm) {
                isIntersectsWithEvent = entry.isConfirmed();
            } else {
                isIntersectsWithEvent = entry.getPersonalSessionEnd() != null && !entry.isConfirmed();
            }
            return isIntersectsWithEvent;
        }
    }

    private EmployeeAttendanceEntry createNewAttendance(PersonalSessionClosedEvent closeEvent, Interval eventInterval) {
        // The attendance constructor takes the role, so a missing role throws here too.
        if (closeEvent.getRole() == null) {
            throw RestoException.format("Role is null in %s.", closeEvent);
        }
        // The close event id stored here is later copied by PersonalSessionClosedPayment into its
        // causeEventId.
        EmployeeAttendanceEntry attendance = new EmployeeAttendanceEntry(eventInterval, closeEvent.getEmployee(), closeEvent.getRole(), replicationDao.getRmsDepartment(), closeEvent.getId());
        EmployeeHelper.restoreSalaryDepartment(attendance);
        if (closeEvent.getComment() != null) {
            attendance.setComment(closeEvent.getComment());
        }
        return attendance;
    }

    @Nullable
    private static EmployeeAttendanceEntry getMergeBaseOrNull(Collection<EmployeeAttendanceEntry> attendances) {
        // Orders entries by dateFrom, newest first. TreeSet treats entries with equal dateFrom as
        // duplicates and keeps only the first one added. The loop therefore returns the
        // latest-starting manually confirmed entry among those kept, or null if none are kept.
        Comparator<EmployeeAttendanceEntry> dataFromComparator = new Comparator<EmployeeAttendanceEntry>() {
            @Override
            public int compare(EmployeeAttendanceEntry first, EmployeeAttendanceEntry second) {
                return Ordering.<Date>natural().reverse().compare(first.getDateFrom(), second.getDateFrom());
            }
        };
        Collection<EmployeeAttendanceEntry> set = new TreeSet<>(dataFromComparator);

        set.addAll(attendances);

        for (EmployeeAttendanceEntry attendance : set) {
            if (attendance.isConfirmedManually()) {
                return attendance;
            }
        }
        return null;
    }

    private static void updateExistingAttendance(
            EmployeeAttendanceEntry attendance,
            PersonalSessionClosedEvent closeEvent,
            Interval closeEventInterval,
            DateInterval coverConfirmedInterval,
            DateInterval coverPersonalSessionInterval,
            boolean isAutoConfirm,
            boolean buildMergeEvent
    ) {
        // merge AttendanceEntries
        // in attendance personalSessionDates can be null
        // in params coverPersonalSessionInterval is not null
        if (attendance.getPersonalSessionEnd() == null && !buildMergeEvent) {
            attendance.setPersonalSessionStart(coverPersonalSessionInterval.getDateFrom());
            attendance.setPersonalSessionEnd(coverPersonalSessionInterval.getDateTo());
        } else if (!attendance.getPersonalSessionDateInterval().equals(coverPersonalSessionInterval) || buildMergeEvent) {
            LOG.warn.format("Personal session interval of attendance with %s id will be changed from %s to %s during merge",
                    attendance.getId(),
                    attendance.getPersonalSessionDateInterval(),
                    coverPersonalSessionInterval
            );
            BackEvents.fireAttendanceEntryMerge(attendance, closeEventInterval, false);
            attendance.setPersonalSessionStart(coverPersonalSessionInterval.getDateFrom());
            attendance.setPersonalSessionEnd(coverPersonalSessionInterval.getDateTo());
            attendance.setAutoClosed(false); //Слияние снимает флаг автоматически завершенного
        }
        if (closeEvent.getComment() != null) {
            attendance.setComment(closeEvent.getComment());
        }
        attendance.setCloseEventId(closeEvent.getId());

        if (isAutoConfirm && !attendance.isConfirmedManually()) {
            attendance.setDates(coverConfirmedInterval.getDateFrom(), coverConfirmedInterval.getDateTo());
        }
    }

    /**
     * The cover runs from the earlier start to the later end. A null end loses to any non-null
     * end. Example: [09:00, 11:00] and [10:00, 12:00] give [09:00, 12:00]. Both starts must be
     * non-null.
     */
    static DateInterval calcCoverInterval(DateInterval a, DateInterval b) {
        Preconditions.checkNotNull(a.getDateFrom());
        Preconditions.checkNotNull(b.getDateFrom());
        Date dateFrom = DateUtils.DATE_NULL_LAST_ORDERING.min(a.getDateFrom(), b.getDateFrom());
        Date dateTo = DateUtils.DATE_NULL_FIRST_ORDERING.max(a.getDateTo(), b.getDateTo());
        return new DateInterval(dateFrom, dateTo);
    }
}
