/*
 * Accumulates, for one calendar day, how many minutes were spent at work and which attendance
 * types occurred. Constructors and the add methods only ever increase totalMinutes and add to
 * attendanceTypes; nothing subtracts or removes except setAttendanceTypes.
 * setDefaultAttendanceTypeIfNoTypes asks EmployeesService for a type only while the set is empty,
 * so it belongs after all additions. equals compares day, minutes and types, while hashCode uses
 * the day alone.
 */
package resto.back.employees.reports;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Period;

import resto.back.employees.AttendanceType;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.EmployeesService;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.User;
import resto.utils.DateInfo;
import resto.utils.DateInterval;

/**
 * Информация об отработанном времени за день - сколько было проведено на работе, в каких статусах.
 */
@DataClass
public class AttendanceInfoForDay {

    /**
     * Running sum of worked minutes; zero is what isEmpty tests.
     */
    private long totalMinutes = 0;

    /**
     * Types seen in added attendances; null types are filtered out before insertion, and callers
     * get only an unmodifiable view.
     */
    @org.hibernate.validator.NotNull
    @NotNull
    private final Set<AttendanceType> attendanceTypes = Sets.newHashSet();

    @NotNull
    private DateInfo day = null;

    /**
     * Leaves day null despite its NotNull annotation; every other constructor sets it.
     */
    @ConstructorWithoutArgs
    protected AttendanceInfoForDay() {
    }

    public AttendanceInfoForDay(@NotNull DateInfo day) {
        this.day = day;
    }

    /**
     * Counts the full local-time length of each entry, not clipped to the day.
     */
    public AttendanceInfoForDay(@NotNull DateInfo day, Iterable<EmployeeAttendanceEntry> attendances) {
        this(day);
        addWorkedMinutesBy(attendances);
    }

    /**
     * Minutes are taken as given; the entries only contribute their non-null types, and their
     * intervals are not measured.
     */
    public AttendanceInfoForDay(@NotNull DateInfo day, long workedMinutes, Iterable<EmployeeAttendanceEntry> attendances) {
        this(day);
        addWorkedMinutesBy(workedMinutes, attendances);
    }

    @NotNull
    public DateInfo getDay() {
        return day;
    }

    public long getTotalMinutes() {
        return totalMinutes;
    }

    /**
     * The cast to int wraps for sums beyond int range; normalizedStandard folds minutes upward,
     * e.g. 135 minutes becomes 2 hours 15 minutes.
     */
    public Period getTotalTime() {
        return Period.minutes((int)totalMinutes).normalizedStandard();
    }

    /**
     * Looks only at minutes, so a day with types but zero minutes counts as empty.
     */
    public boolean isEmpty() {
        return totalMinutes == 0;
    }

    @NotNull
    public Set<AttendanceType> getAttendanceTypes() {
        // Read-only view of the live set, so later additions show through it.
        return Collections.unmodifiableSet(attendanceTypes);
    }


    /**
     * Добавляет все проведенные/отработанные часы, в пересечении с переданным интервалом времени.
     */
    public void addAttendanceIntersectionWith(DateInterval baseInterval,
                                              EmployeeAttendanceEntry attendance,
                                              @Nullable AttendanceType defaultAttendanceType) {
        // Only the overlap counts: base 09:00–18:00 and attendance 17:00–20:00 add 60 minutes; no
        // overlap adds nothing and no type.
        DateInterval intersection = baseInterval.intersect(attendance.getDateInterval());
        if (intersection != null) {
            AttendanceType attType = attendance.getAttendanceType();
            // If both the entry type and the default are null, the minutes are still added without
            // a type.
            if (attType == null)
                attType = defaultAttendanceType;

            addAttendance(intersection.getLengthMinutesForLocalTimes(), attType);
        }
    }

    /**
     * Selects entries that overlap the schedule item, share its department and have no type or a
     * type with status true, records their types, then lets the schedule item compute the worked
     * minutes from exactly that selection.
     */
    public void addAttendancesIntersectionWith(EmployeeScheduleItem scheduleItem,
                                               Iterable<EmployeeAttendanceEntry> allAttendances,
                                               @Nullable AttendanceType defaultAttendanceType) {
        DateInterval scheduleItemInterval = new DateInterval(scheduleItem.getDateFrom(), scheduleItem.getDateTo());
        Collection<EmployeeAttendanceEntry> itemAttendances = Lists.newArrayList();

        for (EmployeeAttendanceEntry attendance : allAttendances) {
            // Objects.equal treats two null departments as matching.
            if (scheduleItemInterval.isIntersects(attendance.getDateInterval())
                    && Objects.equal(scheduleItem.getDepartment(), attendance.getDepartment())) {
                AttendanceType type = attendance.getAttendanceType();
                // Entries whose type has status false contribute neither a type nor minutes.
                if (type == null || type.getStatus() == true)
                    itemAttendances.add(attendance);
            }
        }

        // The default substitutes missing types only for the type set; the entries handed to
        // getWorkedMinutesFor keep their own null types.
        for (EmployeeAttendanceEntry attendance : itemAttendances) {
            AttendanceType type = attendance.getAttendanceType();
            if (type == null)
                type = defaultAttendanceType;

            if (type != null)
                attendanceTypes.add(type);
        }

        totalMinutes += scheduleItem.getWorkedMinutesFor(itemAttendances);
    }

    private void addWorkedMinutesBy(Iterable<EmployeeAttendanceEntry> attendances) {
        for (EmployeeAttendanceEntry attendance : attendances) {
            addAttendance(
                    attendance.getDateInterval().getLengthMinutesForLocalTimes(),
                    //у записи посещаемости может не быть статуса - смена считается отработанной, даже если не указано
                    attendance.getAttendanceType());
        }
    }

    /**
     * Shared accumulator; a null type adds minutes only.
     */
    private void addAttendance(long workedMinutes, @Nullable AttendanceType type) {
        if (type != null)
            attendanceTypes.add(type);

        totalMinutes += workedMinutes;
    }

    private void addWorkedMinutesBy(long workedMinutes, Iterable<EmployeeAttendanceEntry> attendances) {
        // Collects only non-null types of all entries; minutes are not derived from them.
        Iterables.addAll(attendanceTypes, Iterables.filter(Iterables.transform(attendances, EmployeeAttendanceEntry.FUNCTION_ATTENDANCE_TYPE), Predicates.<AttendanceType>notNull()));
        totalMinutes += workedMinutes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AttendanceInfoForDay)) {
            return false;
        }
        AttendanceInfoForDay that = (AttendanceInfoForDay) o;
        return totalMinutes == that.totalMinutes &&
                Objects.equal(day, that.day) &&
                Objects.equal(attendanceTypes, that.attendanceTypes);
    }

    @Override
    public int hashCode() {
        // Equal objects always share a day, so hashing the day alone keeps the contract and stays
        // stable while minutes and types change.
        return Objects.hashCode(day);
    }

    @Override
    public String toString() {
        return String.format(
                "AttendanceInfoForDay{day=%s, totalMinutes=%s, attendanceTypes=%s}",
                day, totalMinutes, attendanceTypes);
    }

    //Если нет среди явно указанных
    public void setDefaultAttendanceTypeIfNoTypes(User employee) {
        if (attendanceTypes.isEmpty()) {
            // Midnight of the day in the default time zone; the query spans it to the next
            // midnight.
            DateTime date = day.toLocalDate().toDateTimeAtStartOfDay();
            attendanceTypes.add(EmployeesService.getDefaultAttendanceTypeFor(date.toDate(), date.plusDays(1).toDate(), employee));
        }
    }

    public boolean hasAttendanceTypes() {
        return !attendanceTypes.isEmpty();
    }

    /**
     * Replaces rather than merges; unlike the add methods, elements are copied without a null
     * filter.
     */
    public void setAttendanceTypes(@NotNull Collection<AttendanceType> attendanceTypes) {
        this.attendanceTypes.clear();
        this.attendanceTypes.addAll(attendanceTypes);
    }
}
