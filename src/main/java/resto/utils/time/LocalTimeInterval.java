/*
 * Represents a time-of-day interval that may cross midnight, and places it on a calendar day. The
 * begin always falls on the given day; the end moves to the next day when it is not after the
 * begin. equals and hashCode both use the two bounds, so equal intervals match as map keys or set
 * elements.
 */
package resto.utils.time;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Интервал времени суток [begin, end); если end не позже begin, интервал заканчивается на следующий день.
 */
@DataClassEntityField
public class LocalTimeInterval {

    @NotNull
    private final LocalTime begin;
    @NotNull
    private final LocalTime end;

    @ConstructorWithoutArgs
    protected LocalTimeInterval() {
        // Both bounds are midnight, so by getEndForDay's rule this interval spans a full day, from
        // 00:00 to 00:00 the next day.
        begin = LocalTime.MIDNIGHT;
        end = LocalTime.MIDNIGHT;
    }

    public LocalTimeInterval(@NotNull LocalTime begin, @NotNull LocalTime end) {
        this.begin = begin;
        this.end = end;
    }

    @NotNull
    public LocalTime getBegin() {
        return begin;
    }

    @NotNull
    public LocalTime getEnd() {
        return end;
    }

    /** @return начало интервала в день day */
    @NotNull
    public LocalDateTime getBeginForDay(@NotNull LocalDate day) {
        return day.atTime(begin);
    }

    /** @return конец интервала, начавшегося в день day */
    @NotNull
    public LocalDateTime getEndForDay(@NotNull LocalDate day) {
        // Examples for day D: 09:00..18:00 ends at 18:00 on D; 22:00..02:00 ends at 02:00 on D+1;
        // equal bounds such as 10:00..10:00 end at 10:00 on D+1, a 24-hour span.
        return (end.isAfter(begin) ? day : day.plusDays(1)).atTime(end);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalTimeInterval)) {
            return false;
        }
        final LocalTimeInterval that = (LocalTimeInterval) o;
        return begin.equals(that.begin) && end.equals(that.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(begin, end);
    }

    @Override
    public String toString() {
        return begin + ".." + end;
    }
}
