/*
 * Describes a peak-time window as a list of weekdays plus a begin and end time of day. Two windows
 * are equal when their day lists match in order and both times match.
 */
package resto.back.store;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Updatable;
import resto.utils.DayTime;
import resto.utils.time.WeekDays;

@DataClassEntityField
public class TimePeakInterval {

    @NotNull
    @Updatable
    private final List<WeekDays> daysOfWeek = new ArrayList<>();

    private final DayTime begin = DayTime.ZERO;
    private final DayTime end = DayTime.ZERO;

    /**
     * Returns the stored list itself, not a copy, so adding or removing days through it changes
     * this object's equals and hashCode results.
     */
    public List<WeekDays> getDaysOfWeek() {
        return daysOfWeek;
    }

    public DayTime getBegin() {
        return begin;
    }

    public DayTime getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof TimePeakInterval)) {
            return false;
        }
        final TimePeakInterval that = (TimePeakInterval) o;
        return daysOfWeek.equals(that.getDaysOfWeek()) &&
                begin.equals(that.getBegin()) &&
                end.equals(that.getEnd());
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps the two methods consistent.
        return 61 * daysOfWeek.hashCode() + 31 * begin.hashCode() + end.hashCode();
    }
}
