/*
 * An integer count of minutes from midnight, stored without range checks. Sums and parsed values
 * may go past 24 hours or below zero. trimDays and toLocalTime wrap values into one day with
 * floorMod, while compareTo, equals, toString and format use the raw count.
 */
package resto.utils;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalTime;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Время суток в минутах от полуночи. После сложения может выйти за сутки, см. {@link #trimDays()}.
 */
@DataClass
public class DayTime implements Serializable, Comparable<DayTime> {
    private static final long serialVersionUID = 1L;
    private static final int MINUTES_PER_HOUR = 60;
    private static final int MINUTES_PER_DAY = 24 * MINUTES_PER_HOUR;

    public static final DayTime ZERO = new DayTime(0);

    private int minutes;

    @ConstructorWithoutArgs
    protected DayTime() {
    }

    public DayTime(int minutes) {
        this.minutes = minutes;
    }

    public DayTime(int hours, int minutes) {
        // Hours and minutes are not range-checked: (1, 90) gives 150 minutes, which is 02:30.
        this(hours * MINUTES_PER_HOUR + minutes);
    }

    /** Разбирает строку вида "ЧЧ:ММ". */
    @NotNull
    public static DayTime parse(@NotNull String value) {
        // Example: " 8:05 " gives 485 minutes. Values such as "25:00" are accepted as 1500.
        // Non-numeric parts make Integer.parseInt throw NumberFormatException.
        String[] parts = value.trim().split(":");
        if (parts.length != 2) {
            throw Exceptions.illegalArgument("Invalid day time: %s", value);
        }
        return new DayTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    public int getMinutes() {
        return minutes;
    }

    @NotNull
    public DayTime addMinutes(int minutesToAdd) {
        return new DayTime(minutes + minutesToAdd);
    }

    /** Отбрасывает целые сутки: 25:30 превращается в 01:30. */
    @NotNull
    public DayTime trimDays() {
        // floorMod keeps the result in 0..1439 even for negatives: -30 becomes 1410, which is
        // 23:30.
        return new DayTime(Math.floorMod(minutes, MINUTES_PER_DAY));
    }

    @NotNull
    public LocalTime toLocalTime() {
        int trimmed = Math.floorMod(minutes, MINUTES_PER_DAY);
        return new LocalTime(trimmed / MINUTES_PER_HOUR, trimmed % MINUTES_PER_HOUR);
    }

    /** Длительность словами, например "8 ч 30 мин" для format("ч", "мин"). */
    @NotNull
    public String format(@NotNull String hoursName, @NotNull String minutesName) {
        // Uses the raw count, so 510 with "h" and "min" gives "8 h 30 min", and 1530 gives 25
        // hours rather than wrapping.
        return String.format("%d %s %d %s", minutes / MINUTES_PER_HOUR, hoursName, minutes % MINUTES_PER_HOUR, minutesName);
    }

    @Override
    public int compareTo(@NotNull DayTime o) {
        return Integer.compare(minutes, o.minutes);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DayTime && minutes == ((DayTime) o).minutes;
    }

    @Override
    public int hashCode() {
        return minutes;
    }

    @Override
    public String toString() {
        // Not wrapped: 1530 minutes prints as "25:30".
        return String.format("%02d:%02d", minutes / MINUTES_PER_HOUR, minutes % MINUTES_PER_HOUR);
    }
}
