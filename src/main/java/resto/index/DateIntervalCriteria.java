/*
 * Converts the start and end of a Joda-Time interval to Date and passes them to IntervalCriteria
 * with the flags false and true.
 */
package resto.index;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.joda.time.Interval;

/**
 * Интервал дат [start, end), построенный по интервалу Joda-Time.
 */
public class DateIntervalCriteria extends IntervalCriteria<Date> {

    private static final long serialVersionUID = 1L;

    public DateIntervalCriteria(@NotNull Interval interval) {
        super(interval.getStart().toDate(), false, interval.getEnd().toDate(), true);
    }
}
