/*
 * Persisted attendance record for one employee, role and department, adding personal-session
 * times, an attendance type and manual-confirmation and auto-close flags to the inherited
 * interval. Every setter wraps its field change between updating() and update().
 * runWithRecomputeOverride wraps any change between undoing and redoing this entry's payroll
 * calculation. Static Guava predicates and functions expose closed and confirmed state,
 * personal-session end and interval, type, pay rate and status for collection filtering and
 * mapping. Static rounding helpers drop seconds and milliseconds so personal-session starts
 * compare at minute precision.
 */
package resto.back.employees;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Interval;

import resto.back.employees.dao.LoadedEmployeeData;
import resto.back.employees.payroll.PayrollCalculation;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateUtil;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@Entity
@RootCachedEntity(loader = LoadedEmployeeData.EntryLoader.class)
@TableIndexes({
    // Composite index over the employee and personalSessionEnd columns; the names must match the
    // persisted field names.
    @TableIndex(columnNames = {"employee", "personalSessionEnd"})
})
// доступ на уровне полей, вместо get/set
@AccessType("field")
public class EmployeeAttendanceEntry extends EmployeeIntervalEntry {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Property names are plain strings matching the field names below, so renaming a field means
    // updating these too.
    public static final ComparableProperty<Date> PERSONAL_SESSION_START = new ComparableProperty<Date>("personalSessionStart");
    public static final ComparableProperty<Date> PERSONAL_SESSION_END = new ComparableProperty<Date>("personalSessionEnd");

    public static final Predicate<EmployeeAttendanceEntry> PREDICATE_IS_CLOSED = new Predicate<EmployeeAttendanceEntry>() {
        @Override
        public boolean apply(EmployeeAttendanceEntry entry) {
            return entry.isClosed();
        }
    };

    // Usable with Guava filtering; see isConfirmed for what qualifies.
    public static final Predicate<EmployeeAttendanceEntry> PREDICATE_IS_CONFIRMED = new Predicate<EmployeeAttendanceEntry>() {
        @Override
        public boolean apply(EmployeeAttendanceEntry entry) {
            return entry.isConfirmed();
        }
    };

    public static final Function<EmployeeAttendanceEntry, Date> FUNCTION_PERSONAL_SESSION_END = new Function<EmployeeAttendanceEntry, Date>() {
        @Override
        public Date apply(EmployeeAttendanceEntry input) {
            return input.getPersonalSessionEnd();
        }
    };

    public static final Function<EmployeeAttendanceEntry, DateInterval> FUNCTION_PERSONAL_DATE_INTERVAL = new Function<EmployeeAttendanceEntry, DateInterval>() {
        @Override
        public DateInterval apply(EmployeeAttendanceEntry input) {
            return input.getPersonalSessionDateInterval();
        }
    };

    public static final Function<EmployeeAttendanceEntry, AttendanceType> FUNCTION_ATTENDANCE_TYPE = new Function<EmployeeAttendanceEntry, AttendanceType>() {
        @Override
        public AttendanceType apply(EmployeeAttendanceEntry entry) {
            return entry.getAttendanceType();
        }
    };

    public static final Function<EmployeeAttendanceEntry, BigDecimal> FUNCTION_PAY_RATE = new Function<EmployeeAttendanceEntry, BigDecimal>() {
        @Override
        public BigDecimal apply(EmployeeAttendanceEntry input) {
            return input.getPayRate();
        }
    };

    public static final Function<EmployeeAttendanceEntry, AttendanceStatus> FUNCTION_STATUS = new Function<EmployeeAttendanceEntry, AttendanceStatus>() {
        @Override
        public AttendanceStatus apply(EmployeeAttendanceEntry input) {
            return input.getStatus();
        }
    };

    // Stored through the custom Guid Hibernate type in column closeEvent_id; it stays null unless
    // set by the interval constructor or setCloseEventId.
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Column(name = "closeEvent_id")
    @DefaultNull
    private Guid closeEventId;

    // Holds up to 2000 characters; setComment routes input through HibernateUtil.trimComment
    // before storing it.
    @Column(length = 2000)
    @DefaultString("")
    private String comment;

    // A non-null start marks the entry as opened by personal session (see isByPersonalSession).
    @DefaultNull
    private Date personalSessionStart;

    @DefaultNull
    private Date personalSessionEnd;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private @Nullable AttendanceType attendanceType;

    // Setting this to true also clears autoClosed (see setConfirmedManually).
    @DefaultBool(false)
    private boolean confirmedManually = false;

    @DefaultBool(false)
    private boolean autoClosed = false;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected EmployeeAttendanceEntry() {
    }

    public EmployeeAttendanceEntry(Date dateFrom, @Nullable Date dateTo, @NotNull User employee, @NotNull Role role, @NotNull DepartmentEntity department) {
        // Each new entry gets a fresh Guid, and the comment starts as an empty string rather than
        // null.
        super(Guid.next(), dateFrom, dateTo, employee, role, department);
        this.comment = "";
    }

    // вход по ПС
    public EmployeeAttendanceEntry(Date dateFrom, @NotNull User employee, @NotNull Role role, @NotNull DepartmentEntity department) {
        // dateTo stays null so the entry is open; personalSessionStart gets its own Date instance
        // built from dateFrom's milliseconds.
        this(dateFrom, null, employee, role, department);
        this.personalSessionStart = new Date(dateFrom.getTime());
    }

    @Deprecated
    public EmployeeAttendanceEntry(Date dateFrom, @Nullable Date dateTo, @NotNull User employee, @NotNull DepartmentEntity department) {
        // Falls back to the employee's main role.
        this(dateFrom, dateTo, employee, employee.getMainRole(), department);
    }

    // dateTo stays null while both personal-session ends are set, so isClosed returns true but
    // isConfirmed returns false.
    public EmployeeAttendanceEntry(Interval interval, User employee, @NotNull Role role, @NotNull DepartmentEntity department, Guid closeEventId) {
        this(interval.getStart().toDate(), null, employee, role, department);
        this.personalSessionStart = interval.getStart().toDate();
        this.personalSessionEnd = interval.getEnd().toDate();
        this.closeEventId = closeEventId;
        LOG.info(String.format("Wasn't able to find attendance entry for employee %s and closing personal session event %s with %s interval, creating new one",
                employee.getName(), closeEventId, interval));
    }


    public EmployeeAttendanceEntry(EmployeeScheduleItem scheduleItem) {
        // Copies the schedule item's dates, employee, role, department and salary department; the
        // attendance type comes from the schedule type's default.
        this(scheduleItem.getDateFrom(), scheduleItem.getDateTo(), scheduleItem.getEmployee(), scheduleItem.getRole(), scheduleItem.getDepartment());
        setSalaryDepartment(scheduleItem.getSalaryDepartment());
        this.attendanceType = scheduleItem.getScheduleType().getDefaultAttendanceType();
    }

    public int getItemsCount() {
        // Always 0 for attendance entries.
        return 0;
    }

    @Override
    public void runWithRecomputeOverride(@NotNull Runnable modification) {
        // The order matters: the undo must see the entry's old state, and
        // processNewAttendanceEntry must run only after update() has stored the change.
        PayrollCalculation payrollCalculationService = RestoServiceLocator.get(PayrollCalculation.class);

        // сбрасываем расчет по смене
        payrollCalculationService.undoProcessAttendanceEntry(this, TerminalSessionImpl.getOpDate(), true);

        // вносим изменения
        updating();
        modification.run();
        update();

        // пересчитываем
        payrollCalculationService.processNewAttendanceEntry(this);
    }

    public void confirm(Interval interval) {
        // Delegates to the inherited setDates, which replaces the main interval.
        setDates(interval);
    }

    public boolean isConfirmed() {
        // isClosed already holds whenever dateTo is set, so in this class the result reduces to
        // getDateTo() != null.
        return isClosed() && getDateTo() != null;
    }

    public long getSessionLengthMillis() {
        // Requires a closed main interval: getDateTo() must be non-null or this throws
        // NullPointerException.
        return getDateTo().getTime() - getDateFrom().getTime();
    }

    public Guid getCloseEventId() {
        return closeEventId;
    }

    public void setCloseEventId(Guid closeEventId) {
        updating();
        this.closeEventId = closeEventId;
        update();
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        updating();
        this.comment = HibernateUtil.trimComment(comment);
        update();
    }

    public boolean isClosed() {
        // An entry is closed either when both personal-session times are known or when the main
        // interval has an end. Example: the interval constructor leaves dateTo null but sets both
        // session times, so it counts as closed.
        return
                (getPersonalSessionStart() != null && getPersonalSessionEnd() != null) ||
                        getDateTo() != null;
    }

    public Date getPersonalSessionStart() {
        return personalSessionStart;
    }

    public Date getPersonalSessionEnd() {
        return personalSessionEnd;
    }

    public boolean isByPersonalSession() {
        return getPersonalSessionStart() != null;
    }

    public void setPersonalSessionStart(Date personalSessionStart) {
        updating();
        this.personalSessionStart = DateUtils.copyDate(personalSessionStart);
        update();
    }

    public void setPersonalSessionEnd(Date personalSessionEnd) {
        updating();
        this.personalSessionEnd = DateUtils.copyDate(personalSessionEnd);
        update();
    }

    public DateInterval getPersonalSessionDateInterval() {
        // Either end may be null, for instance the end while the session is still open.
        return new DateInterval(getPersonalSessionStart(), getPersonalSessionEnd());
    }

    public boolean isOpenedByPersonalSession(@NotNull DateTime personalSessionStartDate) {
        // Only the stored start is rounded, so callers pass a minute-precision time. Example: a
        // stored start of 10:15:42.300 rounds to 10:15:00.000 and matches an argument of
        // 10:15:00.000, but only while the session end is still null.
        return
                DateUtils.areEqual(personalSessionStartDate.toDate(), roundDate(this.getPersonalSessionStart())) &&
                        this.getPersonalSessionEnd() == null;
    }

    public boolean hasType() {
        return getAttendanceType() != null;
    }

    @Nullable
    public AttendanceType getAttendanceType() {
        return attendanceType;
    }

    public void setAttendanceType(@Nullable AttendanceType attendanceType) {
        updating();
        this.attendanceType = attendanceType;
        update();
    }

    public AttendanceStatus getStatus() {
        // With no type the entry counts as PRESENCE; otherwise the type's boolean status picks
        // PRESENCE (true) or ABSENCE (false).
        return
                (attendanceType == null || attendanceType.getStatus()) ?
                        AttendanceStatus.PRESENCE :
                        AttendanceStatus.ABSENCE;
    }

    public boolean isConfirmedManually() {
        return confirmedManually;
    }

    public void setConfirmedManually(boolean confirmedManually) {
        updating();
        this.confirmedManually = confirmedManually;
        // Manual confirmation overrides the automatic close; setting false leaves autoClosed
        // untouched.
        if (confirmedManually) {
            autoClosed = false;
        }
        update();
    }

    public boolean isAutoClosed() {
        return autoClosed;
    }

    public void setAutoClosed(boolean autoClosed) {
        updating();
        this.autoClosed = autoClosed;
        update();
    }

    public long getWorkedMinutesFor(EmployeeScheduleItem scheduleItem) {
        // A null intersection means the intervals do not overlap, which yields 0 minutes.
        DateInterval intersection = getWorkedIntervalFor(scheduleItem);
        long minutesWorked = intersection != null
                ? intersection.getLengthMinutesForLocalTimes()
                : 0L;
        // The guard skips building the message when trace logging is off.
        if (LOG.isTraceEnabled())
            LOG.trace(String.format("calculated worked %s minutes for attendance (interval=%s) and scheduleItem (interval=%s)",
                    minutesWorked,
                    getDateInterval(),
                    scheduleItem.getDateInterval()));
        return minutesWorked;
    }

    @Nullable
    public DateInterval getWorkedIntervalFor(EmployeeScheduleItem scheduleItem) {
        // Returns null when the attendance and schedule intervals share no time.
        return getDateInterval().intersect(scheduleItem.getDateInterval());
    }

    @NotNull
    public BigDecimal getPayRate() {
        // Without a type the rate is 1; otherwise it is the type's pay coefficient.
        return attendanceType == null ?
                BigDecimal.ONE :
                attendanceType.getPayKoeff();
    }

    @Nullable
    public static Date roundDate(@Nullable Date date) {
        // Null-safe overload: null stays null, and any other date goes through the DateTime
        // version.
        return date == null ? null : roundDate(new DateTime(date)).toDate();
    }

    public static DateTime roundDate(@NotNull DateTime dateTime) {
        // Example: 12:34:56.789 becomes 12:34:00.000; the hour, minute and zone are kept.
        return dateTime.withSecondOfMinute(0).withMillisOfSecond(0);
    }

    @NotNull
    public static DateInterval round(@NotNull DateInterval interval) {
        // Both ends are rounded separately, and a null end stays null through the Date overload.
        return new DateInterval(roundDate(interval.getDateFrom()), roundDate(interval.getDateTo()));
    }

    @Override
    protected String toStringOverride() {
        // Prints the personal-session interval from the raw fields and shows the type by name, or
        // null when no type is set.
        return String.format("%s {employee=%s, role=%s, department=%s, interval=%s, personalSessionInterval=%s, type=%s}",
                super.toStringOverride(),
                getEmployee(),
                getRole(),
                getDepartment(),
                getDateInterval(),
                new DateInterval(personalSessionStart, personalSessionEnd),
                attendanceType == null ? null : attendanceType.getName());
    }
}
