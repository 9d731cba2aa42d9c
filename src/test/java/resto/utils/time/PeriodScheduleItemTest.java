/*
 * Builds schedule items from whole hours and weekdays, and checks when an item is active and
 * whether two items overlap.
 */
package resto.utils.time;

import static org.junit.Assert.*;

import java.util.EnumSet;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.Test;

/** Расписание действия скидки: когда активно и пересекаются ли два расписания. */
public class PeriodScheduleItemTest {
    /**
     * end % 24 turns 24 into midnight, so item(22, 24, ...) runs from 22:00 to 00:00; EnumSet.of
     * repeats days[0], which the set ignores, and an empty days array throws.
     */
    private static PeriodScheduleItem item(int begin, int end, WeekDays... days) {
        return new PeriodScheduleItem(new LocalTime(begin, 0), new LocalTime(end % 24, 0), EnumSet.of(days[0], days));
    }

    /** 2026-12-14 - понедельник. */
    private static LocalDateTime monday(int hour, int minute) {
        return new LocalDateTime(2026, 12, 14, hour, minute);
    }

    @Test
    public void activeAt() {
        PeriodScheduleItem lunch = item(10, 12, WeekDays.MONDAY);
        // The begin hour is inclusive and the end hour exclusive: 10:00 is active, while 9:59 and
        // 12:00 are not.
        assertTrue(lunch.isActiveAt(monday(10, 0)));
        assertFalse(lunch.isActiveAt(monday(9, 59)));
        assertFalse(lunch.isActiveAt(monday(12, 0)));
        // The same time on the next day falls on a weekday the item lacks, so it is inactive.
        assertFalse(lunch.isActiveAt(monday(10, 30).plusDays(1)));
        // With the midnight end, 23:59 still counts as active, so an end of 00:00 is treated as
        // the end of the day.
        assertTrue(item(22, 24, WeekDays.MONDAY).isActiveAt(monday(23, 59)));
    }

    @Test
    public void intersects() {
        // Items that only touch at 12:00 do not intersect, in either order.
        assertFalse(item(10, 12, WeekDays.MONDAY).intersects(item(12, 14, WeekDays.MONDAY)));
        assertFalse(item(12, 14, WeekDays.MONDAY).intersects(item(10, 12, WeekDays.MONDAY)));
        // Overlapping hours intersect when at least one weekday is shared; with no shared day they
        // do not.
        assertTrue(item(10, 12, WeekDays.MONDAY).intersects(item(11, 14, WeekDays.MONDAY, WeekDays.FRIDAY)));
        assertFalse(item(10, 12, WeekDays.MONDAY).intersects(item(11, 14, WeekDays.FRIDAY)));
        assertTrue(item(23, 24, WeekDays.SUNDAY).intersects(item(22, 24, WeekDays.SUNDAY)));
        // 20:00 to midnight does not reach 8:00 on the same day, so a midnight end does not wrap
        // into the morning.
        assertFalse(item(20, 24, WeekDays.SUNDAY).intersects(item(8, 9, WeekDays.SUNDAY)));
    }
}
