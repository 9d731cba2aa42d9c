/*
 * A date range with an inclusive start and exclusive end, where either bound may be null to leave
 * that side open. The constructors copy the given dates. Length calculations replace an open bound
 * with DateUtils.MIN_DATE or MAX_DATE. Intersection uses null-aware orderings so that open sides
 * stay open. Equality and hashing compare milliseconds, so a Timestamp and a Date for the same
 * moment are equal.
 */
package resto.utils;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.joda.time.ReadableInterval;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.index.IntervalCriteria;

/**
 * Интервал дат [dateFrom, dateTo). Пустая граница (null) означает отсутствие ограничения с этой стороны.
 */
@DataClass
public class DateInterval {
    @Nullable
    private Date dateFrom;
    @Nullable
    private Date dateTo;

    @ConstructorWithoutArgs
    protected DateInterval() {
    }

    public DateInterval(@Nullable Date dateFrom, @Nullable Date dateTo) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.dateTo = DateUtils.copyDate(dateTo);
    }

    public DateInterval(@NotNull ReadableInterval interval) {
        // Joda interval ends are already exclusive, so they map directly onto dateTo.
        this(interval.getStart().toDate(), interval.getEnd().toDate());
    }

    @Nullable
    public Date getDateFrom() {
        return dateFrom;
    }

    @Nullable
    public Date getDateTo() {
        return dateTo;
    }

    @NotNull
    public Date getDateFromStrict() {
        if (dateFrom == null) {
            throw Exceptions.illegalState("Interval %s has no start date", this);
        }
        return dateFrom;
    }

    @NotNull
    public Date getDateToStrict() {
        if (dateTo == null) {
            throw Exceptions.illegalState("Interval %s has no end date", this);
        }
        return dateTo;
    }

    public void setTo(@Nullable Date dateTo) {
        this.dateTo = DateUtils.copyDate(dateTo);
    }

    /** Начало не позже конца. */
    public boolean isValid() {
        // Equal ends count as valid, which means an empty interval passes.
        return dateFrom == null || dateTo == null || !dateFrom.after(dateTo);
    }

    /** Проверяет, что у интервала заданы обе границы. */
    public void assertIsClosed() {
        if (dateFrom == null || dateTo == null) {
            throw Exceptions.illegalState("Interval %s is not closed", this);
        }
    }

    public long getLengthMillis() {
        // An open end is measured against MIN_DATE or MAX_DATE, so an unbounded interval returns a
        // very large but finite length.
        return end().getTime() - start().getTime();
    }

    public int getLengthMinutes() {
        // Whole minutes, truncated toward zero. Math.toIntExact throws ArithmeticException if the
        // count does not fit in an int.
        return Math.toIntExact(getLengthMillis() / DateUtils.MILLIS_PER_MINUTE);
    }

    /** Длина в минутах по местному времени (переходы на летнее время не учитываются). */
    public long getLengthMinutesForLocalTimes() {
        // Counts wall-clock minutes, so a night with a clock change still reports 60 minutes per
        // displayed hour.
        return Minutes.minutesBetween(new LocalDateTime(start()), new LocalDateTime(end())).getMinutes();
    }

    /** Пересечение интервалов или null, если они не пересекаются. */
    @Nullable
    public DateInterval intersect(@NotNull DateInterval other) {
        // The later start wins, and null (unbounded) loses to any date. The earlier end wins, and
        // null loses to any date.
        Date from = DateUtils.DATE_NULL_FIRST_ORDERING.max(dateFrom, other.dateFrom);
        Date to = DateUtils.DATE_NULL_LAST_ORDERING.min(dateTo, other.dateTo);
        // Touching intervals do not intersect. For [10:00, 12:00) and [12:00, 14:00), from equals
        // to, so the result is null. Two fully open intervals intersect as a fully open interval.
        if (from != null && to != null && !from.before(to)) {
            return null;
        }
        return new DateInterval(from, to);
    }

    @Nullable
    public static DateInterval intersect(@NotNull DateInterval a, @NotNull DateInterval b) {
        return a.intersect(b);
    }

    public boolean isIntersects(@NotNull DateInterval other) {
        return intersect(other) != null;
    }

    public boolean isIntersects(@Nullable Date from, @Nullable Date to) {
        return isIntersects(new DateInterval(from, to));
    }

    @NotNull
    public IntervalCriteria<Date> toBetweenExclusive() {
        return IntervalCriteria.betweenExclusive(dateFrom, dateTo);
    }

    @NotNull
    private Date start() {
        return dateFrom == null ? DateUtils.MIN_DATE : dateFrom;
    }

    @NotNull
    private Date end() {
        return dateTo == null ? DateUtils.MAX_DATE : dateTo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DateInterval)) {
            return false;
        }
        DateInterval that = (DateInterval) o;
        return DateUtils.areEqual(dateFrom, that.dateFrom) && DateUtils.areEqual(dateTo, that.dateTo);
    }

    @Override
    public int hashCode() {
        // Consistent with equals because DateUtils.hashCode hashes milliseconds and maps null to
        // 0.
        return 31 * DateUtils.hashCode(dateFrom) + DateUtils.hashCode(dateTo);
    }

    @Override
    public String toString() {
        return "[" + DateUtils.format(DateUtils.TIMESTAMP_FORMAT, dateFrom) + " - " + DateUtils.format(DateUtils.TIMESTAMP_FORMAT, dateTo) + ")";
    }
}
