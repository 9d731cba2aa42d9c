/*
 * Ties each weekday to its java.time DayOfWeek and to the java.util.Calendar DAY_OF_WEEK constant.
 * It also looks up a constant from a java.time day or from a Joda LocalDateTime.
 */
package resto.utils.time;

import java.time.DayOfWeek;
import java.util.Calendar;

import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDateTime;

/**
 * Дни недели (с понедельника).
 */
public enum WeekDays {
    MONDAY(DayOfWeek.MONDAY, Calendar.MONDAY),
    TUESDAY(DayOfWeek.TUESDAY, Calendar.TUESDAY),
    WEDNESDAY(DayOfWeek.WEDNESDAY, Calendar.WEDNESDAY),
    THURSDAY(DayOfWeek.THURSDAY, Calendar.THURSDAY),
    FRIDAY(DayOfWeek.FRIDAY, Calendar.FRIDAY),
    SATURDAY(DayOfWeek.SATURDAY, Calendar.SATURDAY),
    SUNDAY(DayOfWeek.SUNDAY, Calendar.SUNDAY);

    @NotNull
    private final DayOfWeek dayOfWeek;
    private final int calendarNumber;

    WeekDays(@NotNull DayOfWeek dayOfWeek, int calendarNumber) {
        this.dayOfWeek = dayOfWeek;
        this.calendarNumber = calendarNumber;
    }

    /**
     * @return номер дня в {@link Calendar#DAY_OF_WEEK} (воскресенье - 1)
     */
    public int getCalendarNumber() {
        return calendarNumber;
    }

    @NotNull
    public static WeekDays getBy(@NotNull DayOfWeek dayOfWeek) {
        // Works only because the constants are declared in DayOfWeek's Monday-first order, so the
        // ordinals match; reordering the constants would break this lookup.
        return values()[dayOfWeek.ordinal()];
    }

    @NotNull
    public static WeekDays getBy(@NotNull LocalDateTime dateTime) {
        // Joda numbers weekdays from 1 (Monday) to 7 (Sunday), the same numbering DayOfWeek.of
        // expects; for example, 7 gives SUNDAY.
        return getBy(DayOfWeek.of(dateTime.getDayOfWeek()));
    }
}
