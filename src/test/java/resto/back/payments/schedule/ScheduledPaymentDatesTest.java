/*
 * Builds a ScheduledPeriodIterator for a period type and value over an inclusive date range and
 * collects each produced date as MM-dd. It also checks that getCount agrees with the number of
 * dates produced. The tests cover each period type's dates and the invalid values the
 * ScheduledPeriod constructor rejects.
 */
package resto.back.payments.schedule;

import static org.junit.Assert.*;
import static resto.back.payments.schedule.ScheduledPeriodType.*;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import resto.utils.DateUtils;

/** Даты плановых платежей по периоду в заданном диапазоне. */
public class ScheduledPaymentDatesTest {
    private static List<String> dates(ScheduledPeriodType type, int value, String from, String to) {
        ScheduledPeriodIterator iterator = new ScheduledPeriodIterator(new ScheduledPeriod(type, value), LocalDate.parse(from), LocalDate.parse(to));
        List<String> result = new ArrayList<>();
        // substring(5) drops the leading "yyyy-", so only month and day are compared.
        iterator.forEachRemaining(date -> result.add(DateUtils.toLocalDate(date).toString().substring(5)));
        assertEquals(result.size(), iterator.getCount());
        return result;
    }

    @Test
    public void periods() {
        assertEquals(Arrays.asList("01-10"), dates(SINGLE_TIME, 1, "2026-01-10", "2026-12-31"));
        // Value 1 picks Mondays; 14, 21 and 28 December 2026 are Mondays.
        assertEquals(Arrays.asList("12-14", "12-21", "12-28"), dates(DAY_OF_WEEK, 1, "2026-12-14", "2026-12-28"));
        // Day 31 falls back to the last day of shorter months: 28 February and 30 April.
        assertEquals(Arrays.asList("01-31", "02-28", "03-31", "04-30"), dates(DAY_OF_MONTH, 31, "2026-01-31", "2026-04-30"));
        // The range starts after 15 March, so the first date is 15 April.
        assertEquals(Arrays.asList("04-15"), dates(DAY_OF_MONTH, 15, "2026-03-20", "2026-04-20"));
        assertEquals(Arrays.asList("01-01", "01-11", "01-21"), dates(EVERY_N_DAYS, 10, "2026-01-01", "2026-01-21"));
        // 2024 is a leap year, so the month-end date in February is the 29th.
        assertEquals(Arrays.asList("01-31", "02-29", "03-31"), dates(EVERY_N_MONTHS, 1, "2024-01-31", "2024-03-31"));
    }

    @Test
    public void invalidPeriods() {
        // A weekday outside 1 to 7, day 32 and a zero step each make the constructor throw
        // IllegalStateException.
        for (Object[] wrong : new Object[][]{{DAY_OF_WEEK, 8}, {DAY_OF_WEEK, 0}, {DAY_OF_MONTH, 32}, {EVERY_N_DAYS, 0}, {EVERY_N_MONTHS, 0}}) {
            try {
                new ScheduledPeriod((ScheduledPeriodType) wrong[0], (Integer) wrong[1]);
                fail(Arrays.toString(wrong));
            } catch (IllegalStateException expected) {
            }
        }
    }
}
