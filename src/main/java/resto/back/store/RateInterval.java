/*
 * An immutable weekday with a begin and an end day time, compared field by field. Equal intervals
 * therefore count as one element in the HashSet that Rate holds.
 */
package resto.back.store;

import java.util.Objects;

import resto.db.DataClassEntityField;
import resto.utils.DayTime;
import resto.utils.time.WeekDays;

@DataClassEntityField
public class RateInterval {
    private final WeekDays dayOfWeek;
    private final DayTime begin;
    private final DayTime end;

    /**
     * The only constructor sets all three final fields to null, and no method here assigns them
     * afterwards.
     */
    public RateInterval() {
        this.dayOfWeek = null;
        this.begin = null;
        this.end = null;
    }

    public WeekDays getDayOfWeek() {
        return dayOfWeek;
    }

    public DayTime getBegin() {
        return begin;
    }

    public DayTime getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RateInterval that = (RateInterval) o;
        // Objects.equals treats two null fields as equal, so two intervals built by this
        // constructor are equal.
        return Objects.equals(dayOfWeek, that.dayOfWeek) &&
                Objects.equals(begin, that.begin) &&
                Objects.equals(end, that.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dayOfWeek, begin, end);
    }
}
