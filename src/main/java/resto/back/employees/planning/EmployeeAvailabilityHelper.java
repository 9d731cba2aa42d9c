/*
 * Builds an employee's availability timeline as a date-keyed map of true/false values between
 * dateFrom and dateTo. The whole range starts as available; schedules, sorted by start date, then
 * lay cyclic day patterns over it, and approved entries, sorted by priority, are applied last. The
 * code relies on each later MapsUtil.replaceOver call overriding earlier values on the same range,
 * as the marking comment inside the loop states, so entries outrank schedules and, among entries,
 * the ones with higher priority values are applied later. One calendarDay cursor is carried across
 * all schedules, so each schedule continues from where the previous one stopped.
 */
package resto.back.employees.planning;

import com.google.common.base.Preconditions;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.planning.model.EmployeeAvailabilityEntry;
import resto.back.employees.planning.model.EmployeeAvailabilityEntryStatus;
import resto.back.employees.planning.model.EmployeeAvailabilitySchedule;
import resto.utils.DateUtils;
import resto.utils.collect.MapsUtil;
import resto.utils.time.LocalTimeInterval;
import resto.utils.time.ShiftScheduleInfo;

public class EmployeeAvailabilityHelper {
    public static SortedMap<Date, Boolean> buildAvailabilityTimelineForUser(
            @NotNull Date dateFrom,
            @NotNull Date dateTo,
            @Nullable Collection<EmployeeAvailabilitySchedule> availabilitySchedules,
            @Nullable Collection<EmployeeAvailabilityEntry> availabilityEntries) {
        
        NavigableMap<Date, Boolean> result = new TreeMap<>();
        MapsUtil.replaceOver(result, dateFrom, dateTo, true);
        
        if (availabilitySchedules != null) {
            // Such list allow calling sort()
            final List<EmployeeAvailabilitySchedule> schedules = new ArrayList<>(availabilitySchedules);
            // Order schedules by their start date
            schedules.sort(Comparator.comparing(EmployeeAvailabilitySchedule::getDateFrom));
            
            // cur local date
            LocalDate calendarDay = DateUtils.toLocalDate(dateFrom);
            
            for (EmployeeAvailabilitySchedule schedule : schedules) {
                final ShiftScheduleInfo<Boolean> info = schedule.getShiftScheduleInfo();
                // A null value fails with NullPointerException; the message supplier is only
                // evaluated on failure.
                final boolean available = Objects.requireNonNull(info.getValue(),
                        () -> String.format("Availability value not specified in %s for %s",
                                schedule, schedule.getEmployee()));
                
                // this inclusive
                LocalDate scheduleBeginDay = DateUtils.toLocalDate(schedule.getDateFrom());
                // Only fills a gap before this schedule; if the cursor is already at or past its
                // start, the branch is skipped and the cursor is not moved back.
                if (calendarDay.isBefore(scheduleBeginDay)) {
                    // by default we consider employee is available.
                    // such dates before schedule beginning or after schedule end
                    // triggered only when not all schedules concatenated into chain,
                    // and we have gap
                    MapsUtil.replaceOver(result,
                            DateUtils.toDate(calendarDay),
                            DateUtils.toDate(scheduleBeginDay),
                            true);
                    calendarDay = scheduleBeginDay;
                }
    
                final int size = schedule.getShiftScheduleInfo().getDays().size();
                // An empty pattern would make floorMod below divide by zero, so it is rejected
                // with IllegalStateException instead.
                Preconditions.checkState(size > 0,
                        "Schedule size must be greater than 0: %s for %s", schedule, schedule.getEmployee());
                // Picks the pattern day matching the cursor: for a 7-day pattern starting on a
                // Monday and a cursor on the Wednesday ten days later, (9 - 0) mod 7 gives index
                // 2, the pattern's third day.
                int scheduleDayIndex = Math.toIntExact(Math.floorMod(calendarDay.toEpochDay() - scheduleBeginDay.toEpochDay(), size));

                // Mark the whole period with the opposite value, scheduled intervals are filled below
                Date currentDateTo = DateUtils.min(dateTo, schedule.getDateTo());
                // The span first gets the opposite of the schedule's value so that only the listed
                // time intervals keep it.
                MapsUtil.replaceOver(result,
                        DateUtils.toDate(calendarDay),
                        currentDateTo,
                        !available);

                // dateTo exclusive
                while (calendarDay.isBefore(DateUtils.toLocalDate(currentDateTo))) {
                    // Each interval of the current pattern day is anchored to the calendar day
                    // through getBeginForDay and getEndForDay.
                    for (final LocalTimeInterval interval : info.getDays().get(scheduleDayIndex)) {
                        MapsUtil.replaceOver(result,
                                DateUtils.toDate(interval.getBeginForDay(calendarDay)),
                                DateUtils.toDate(interval.getEndForDay(calendarDay)),
                                available);
                    }
                    calendarDay = calendarDay.plusDays(1);
                    // The index wraps at the pattern size, so a 3-day pattern cycles 0, 1, 2, 0 as
                    // days advance.
                    scheduleDayIndex = (scheduleDayIndex + 1) % size;
                }
            }
        }
        
        if (availabilityEntries != null) {
            final List<EmployeeAvailabilityEntry> entries = new ArrayList<>(availabilityEntries);
            // Ascending priority order means higher-priority entries are applied later; entries
            // not in APPROVED status are ignored.
            entries.sort(Comparator.comparing(EmployeeAvailabilityEntry::getPriority));
            for (EmployeeAvailabilityEntry entry : entries) {
                if (entry.getStatus() == EmployeeAvailabilityEntryStatus.APPROVED) {
                    MapsUtil.replaceOver(
                            result,
                            entry.getDateFrom(),
                            entry.getDateTo(),
                            entry.isAvailable());
                }
            }
        }
        
        // The TreeMap is returned as a SortedMap, so callers see entries ordered by date.
        return result;
    }
}
