/*
 * Shared date and time helpers: unit constants, thread-safe FastDateFormat patterns, the MIN_DATE
 * and MAX_DATE bounds, and null-aware orderings. It converts between java.util.Date and java.time
 * in the system default time zone, aligns dates to days and months, and builds IntervalCriteria
 * for business-day and whole-month queries. It also contains Joda interval algebra, where merge
 * sorts and joins intervals and invertIntervals builds on merge to find the gaps in a base
 * interval. DateInterval uses the orderings, bounds and equality helpers defined here.
 */
package resto.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.Interval;

import resto.index.IntervalCriteria;
import resto.validate.ValidationInfo;

/**
 * Работа с датами: форматы, константы, округления и сравнения.
 */
public final class DateUtils {
    public static final long NANOS_PER_SECOND = TimeUnit.SECONDS.toNanos(1);
    public static final long NANOS_PER_MILLI = TimeUnit.MILLISECONDS.toNanos(1);
    public static final long NANOS_PER_MINUTE = TimeUnit.MINUTES.toNanos(1);
    public static final long NANOS_PER_DAY = TimeUnit.DAYS.toNanos(1);
    public static final long MILLIS_PER_SECOND = TimeUnit.SECONDS.toMillis(1);
    public static final long MILLIS_PER_MINUTE = TimeUnit.MINUTES.toMillis(1);
    public static final long MILLIS_PER_HOUR = TimeUnit.HOURS.toMillis(1);
    public static final long MILLIS_PER_DAY = TimeUnit.DAYS.toMillis(1);

    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("dd.MM.yyyy");
    public static final FastDateFormat TIME_FORMAT = FastDateFormat.getInstance("HH:mm");
    public static final FastDateFormat DATETIME_FORMAT = FastDateFormat.getInstance("dd.MM.yyyy HH:mm");
    public static final FastDateFormat DATETIME_FORMAT_WITH_SECONDS = FastDateFormat.getInstance("dd.MM.yyyy HH:mm:ss");
    public static final FastDateFormat TIMESTAMP_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
    public static final FastDateFormat FILETIMESTAMP_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd_HH-mm-ss-SSS");
    public static final FastDateFormat DATE_ISO_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd");
    public static final FastDateFormat DATETIME_ISO_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS");
    public static final FastDateFormat DATETIME_ISO_WITHOUT_MILLISECONDS_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss");
    public static final FastDateFormat DATETIME_ISO_FORMAT_TZ = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");

    /** Минимальная допустимая дата. */
    public static final Date MIN_DATE = toDate(LocalDate.of(1900, 1, 1));
    /** Максимальная допустимая дата, означает «без ограничения». */
    public static final Date MAX_DATE = toDate(LocalDate.of(2500, 1, 1));

    /** Порядок дат, в котором null больше любой даты. */
    public static final Ordering<Date> DATE_NULL_LAST_ORDERING = Ordering.<Date>natural().nullsLast();
    /** Порядок дат, в котором null меньше любой даты. */
    public static final Ordering<Date> DATE_NULL_FIRST_ORDERING = Ordering.<Date>natural().nullsFirst();

    /**
     * Returns null for null instead of an empty string, unlike format.
     */
    public static final Function<Date, String> FUNCTION_DATE_FORMAT = d -> d == null ? null : DATE_FORMAT.format(d);

    private DateUtils() {
    }

    @Contract("null -> null; !null -> !null")
    @Nullable
    public static Date copyDate(@Nullable Date date) {
        // Copies only the milliseconds, so a Timestamp comes back as a plain Date and loses
        // nanoseconds.
        return date == null ? null : new Date(date.getTime());
    }

    @NotNull
    public static Date copyDateNotNull(@NotNull Date date) {
        return new Date(date.getTime());
    }

    /** Форматирует дату, null даёт пустую строку. */
    @NotNull
    public static String format(@NotNull FastDateFormat format, @Nullable Date date) {
        return date == null ? "" : format.format(date);
    }

    /** Сравнивает моменты времени, а не классы (Date и Timestamp). */
    public static boolean areEqual(@Nullable Date d1, @Nullable Date d2) {
        // A Date and a Timestamp with the same milliseconds are equal here, unlike Date.equals on
        // mixed types. hashCode below matches this rule.
        return d1 == null ? d2 == null : d2 != null && d1.getTime() == d2.getTime();
    }

    public static int hashCode(@Nullable Date date) {
        return date == null ? 0 : Long.hashCode(date.getTime());
    }

    public static boolean isBefore(@NotNull Date d1, @NotNull Date d2) {
        return d1.getTime() < d2.getTime();
    }

    public static boolean isBeforeOrEqual(@NotNull Date d1, @NotNull Date d2) {
        return d1.getTime() <= d2.getTime();
    }

    public static boolean isAfterOrEqual(@NotNull Date d1, @NotNull Date d2) {
        return d1.getTime() >= d2.getTime();
    }

    /** from <= date < to */
    public static boolean isBetweenIncludingLower(@NotNull Date date, @NotNull Date from, @NotNull Date to) {
        // Example: with from 10:00 and to 12:00, 10:00 matches and 12:00 does not.
        return isAfterOrEqual(date, from) && isBefore(date, to);
    }

    /** from <= date < to; пустая граница не ограничивает. */
    public static boolean isBetweenIncludingLower(@NotNull LocalDate date, @Nullable LocalDate from, @Nullable LocalDate to) {
        return (from == null || !date.isBefore(from)) && (to == null || date.isBefore(to));
    }

    @NotNull
    public static Date min(@NotNull Date d1, @NotNull Date d2) {
        // When the values are equal, the first argument is returned.
        return isBeforeOrEqual(d1, d2) ? d1 : d2;
    }

    @NotNull
    public static Date max(@NotNull Date d1, @NotNull Date d2) {
        return isAfterOrEqual(d1, d2) ? d1 : d2;
    }

    @Contract("null -> null; !null -> !null")
    public static Date toDate(@Nullable LocalDate date) {
        return date == null ? null : toDate(date.atStartOfDay());
    }

    @NotNull
    public static Date toDate(@NotNull LocalDate date, @NotNull LocalTime time) {
        return toDate(date.atTime(time));
    }

    @Contract("null -> null; !null -> !null")
    public static Date toDate(@Nullable LocalDateTime dateTime) {
        // Interpreted in the system default zone. A local time that falls in a clock-change gap is
        // shifted forward by java.time.
        return dateTime == null ? null : Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    @Contract("null -> null; !null -> !null")
    public static LocalDate toLocalDate(@Nullable Date date) {
        return date == null ? null : toLocalDateTime(date).toLocalDate();
    }

    @Contract("null -> null; !null -> !null")
    public static LocalDateTime toLocalDateTime(@Nullable Date date) {
        return date == null ? null : LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    /** Начало дня (00:00:00.000). */
    @NotNull
    public static Date toStartOfTheDay(@NotNull Date date) {
        return toDate(toLocalDate(date));
    }

    /** То же, что {@link #toStartOfTheDay(Date)}. */
    @NotNull
    public static Date truncateToDay(@NotNull Date date) {
        return toStartOfTheDay(date);
    }

    /** Конец дня (23:59:59.999). */
    @NotNull
    public static Date toEndOfTheDay(@NotNull Date date) {
        // LocalTime.MAX ends in nanoseconds. Truncating to millis gives 23:59:59.999, the last
        // value a Date can hold.
        return toDate(toLocalDate(date).atTime(LocalTime.MAX).truncatedTo(ChronoUnit.MILLIS));
    }

    @NotNull
    public static Date toStartOfTheMonth(@NotNull Date date) {
        return toDate(toLocalDate(date).withDayOfMonth(1));
    }

    @NotNull
    public static Date toFirstDayOfNextMonth(@NotNull Date date) {
        return toDate(toLocalDate(date).withDayOfMonth(1).plusMonths(1));
    }

    public static boolean isStartOfTheMonth(@NotNull Date date) {
        // True only at 00:00:00.000 on the first day, because the comparison uses exact
        // milliseconds.
        return areEqual(date, toStartOfTheMonth(date));
    }

    /** Последний день месяца. */
    @NotNull
    public static org.joda.time.LocalDate toEndOfMonth(@NotNull org.joda.time.LocalDate date) {
        return date.dayOfMonth().withMaximumValue();
    }

    /** Ближайшее к дате начало месяца (текущего или следующего). */
    @NotNull
    public static org.joda.time.LocalDate roundToNearestStartOfMonth(@NotNull org.joda.time.LocalDate date) {
        org.joda.time.LocalDate start = date.withDayOfMonth(1);
        org.joda.time.LocalDate next = start.plusMonths(1);
        // Days already past the month start. Example: on 16 Jan this is 15 and toNext to 1 Feb is
        // 16, so 1 Jan wins. On 17 Jan it is 16 against 15, so 1 Feb wins. A tie goes to the
        // current month.
        int toStart = date.getDayOfMonth() - 1;
        int toNext = org.joda.time.Days.daysBetween(date, next).getDays();
        return toStart <= toNext ? start : next;
    }

    @NotNull
    public static Date addSeconds(@NotNull Date date, int seconds) {
        // MILLIS_PER_SECOND is a long, so the product is computed in long and a large int seconds
        // value cannot overflow.
        return new Date(date.getTime() + seconds * MILLIS_PER_SECOND);
    }

    public static int currentYear() {
        return LocalDate.now().getYear();
    }

    /** Число календарных дней между датами. */
    public static int getDaysBetween(@NotNull Date from, @NotNull Date to) {
        // Counts calendar dates, not 24-hour spans. 23:00 on one day to 01:00 the next gives 1.
        // Negative when to is earlier.
        return Math.toIntExact(ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to)));
    }

    /** Число полных лет между датами. */
    public static int getYearsBetween(@NotNull Date from, @NotNull Date to) {
        // Uses full date-times, so a year counts only when the day and time have been reached. 10
        // Mar 2000 12:00 to 10 Mar 2001 11:00 gives 0.
        return Math.toIntExact(ChronoUnit.YEARS.between(toLocalDateTime(from), toLocalDateTime(to)));
    }

    public static double convertNanosToMillis(long nanos) {
        return (double) nanos / NANOS_PER_MILLI;
    }

    /** Проверяет, что дата лежит в допустимом диапазоне [MIN_DATE, MAX_DATE]. */
    public static void validateDateInternal(@NotNull ValidationInfo info, @NotNull String fieldName, @NotNull Date date) {
        // Both bounds are inclusive, so MIN_DATE and MAX_DATE themselves pass.
        if (date.before(MIN_DATE) || date.after(MAX_DATE)) {
            info.error(String.format("Date value is out of range: %s. Allowed from %s to %s, actual: %s", fieldName,
                    DATE_FORMAT.format(MIN_DATE), DATE_FORMAT.format(MAX_DATE), TIMESTAMP_FORMAT.format(date)));
        }
    }

    /** Критерий для учётных дней с from по to включительно: [начало дня from, начало дня после to). */
    @NotNull
    public static IntervalCriteria<Date> getBizDaysCriteria(@Nullable Date from, @Nullable Date to) {
        // Example: from 5 Mar 14:00 to 7 Mar 09:00 gives [5 Mar 00:00, 8 Mar 00:00), so the whole
        // of 7 Mar is included. A null bound stays open.
        return IntervalCriteria.betweenIncludingLower(from == null ? null : toStartOfTheDay(from),
                to == null ? null : toDate(toLocalDate(to).plusDays(1)));
    }

    @NotNull
    public static IntervalCriteria<Date> getBizDaysCriteria(@Nullable org.joda.time.LocalDate from, @Nullable org.joda.time.LocalDate to) {
        // Joda LocalDate.toDate gives midnight in the default zone, which then goes through the
        // Date overload.
        return getBizDaysCriteria(from == null ? null : from.toDate(), to == null ? null : to.toDate());
    }

    /** Тот же критерий по датам без времени (границы и их строгость сохраняются). */
    @NotNull
    public static IntervalCriteria<LocalDate> toLocalDateCriteria(@NotNull IntervalCriteria<Date> criteria) {
        // Converts through the default zone, so the time of day in each bound is discarded.
        return new IntervalCriteria<>(toLocalDate(criteria.getFrom()), criteria.isStrictFrom(),
                toLocalDate(criteria.getTo()), criteria.isStrictTo());
    }

    /**
     * Делит критерий на часть из целых месяцев [начало месяца, начало месяца) и остальные части по краям.
     *
     * @return пара: критерий целых месяцев (null, если целых месяцев нет) и список остальных частей
     */
    @NotNull
    public static Pair<IntervalCriteria<Date>, List<IntervalCriteria<Date>>> extractRoundMonthCriteria(@NotNull IntervalCriteria<Date> criteria) {
        Date from = criteria.getFrom();
        Date to = criteria.getTo();
        // первое начало месяца, входящее в критерий, и последнее начало месяца не позже конца критерия
        Date monthFrom = from == null ? null
                : isStartOfTheMonth(from) && !criteria.isStrictFrom() ? from : toFirstDayOfNextMonth(from);
        Date monthTo = to == null ? null : toStartOfTheMonth(to);
        // Example: [10 Jan, 20 Jan) gives monthFrom 1 Feb and monthTo 1 Jan. No whole month fits,
        // so the criterion is returned unchanged as the only remainder.
        if (monthFrom != null && monthTo != null && !monthFrom.before(monthTo)) {
            return Pair.create(null, Collections.singletonList(criteria));
        }
        List<IntervalCriteria<Date>> rawParts = new ArrayList<>();
        if (from != null && !areEqual(from, monthFrom)) {
            // Left remainder from the original start up to, but excluding, the first whole month.
            // It is absent when the start is open or already a month start.
            rawParts.add(new IntervalCriteria<>(from, criteria.isStrictFrom(), monthFrom, true));
        }
        // No right remainder when the criterion ends exactly at an excluded month start. An
        // inclusive end at a month start yields a part containing that single instant. Example:
        // [10 Jan, 20 Mar) gives whole months [1 Feb, 1 Mar) plus parts [10 Jan, 1 Feb) and [1
        // Mar, 20 Mar).
        if (to != null && !(areEqual(to, monthTo) && criteria.isStrictTo())) {
            rawParts.add(new IntervalCriteria<>(monthTo, false, to, criteria.isStrictTo()));
        }
        return Pair.create(IntervalCriteria.betweenIncludingLower(monthFrom, monthTo), rawParts);
    }

    /** Наименьший интервал, покрывающий интервалы всех элементов; открытый конец (null) остаётся открытым. */
    @Nullable
    public static DateInterval findCoveringInterval(@NotNull Collection<? extends WithDateInterval> items) {
        // An empty collection has nothing to cover, so the result is null rather than an unbounded
        // interval.
        if (items.isEmpty()) {
            return null;
        }
        Date from = null;
        Date to = null;
        boolean first = true;
        for (WithDateInterval item : items) {
            DateInterval interval = item.getDateInterval();
            if (first) {
                from = interval.getDateFrom();
                to = interval.getDateTo();
                first = false;
            } else {
                // min with nulls-first keeps null once any item has an open start. max with
                // nulls-last does the same for ends. Example: [1 Jan, 5 Jan) and [3 Jan, open)
                // give [1 Jan, open).
                from = DATE_NULL_FIRST_ORDERING.min(from, interval.getDateFrom());
                to = DATE_NULL_LAST_ORDERING.max(to, interval.getDateTo());
            }
        }
        return new DateInterval(from, to);
    }

    /** Объединяет пересекающиеся и смежные интервалы; результат упорядочен по началу. */
    @NotNull
    public static List<Interval> merge(@NotNull Collection<Interval> intervals) {
        // Sorts a copy, so the caller's collection is left untouched.
        List<Interval> sorted = new ArrayList<>(intervals);
        sorted.sort(Comparator.comparingLong(Interval::getStartMillis));
        List<Interval> result = new ArrayList<>();
        for (Interval interval : sorted) {
            Interval last = result.isEmpty() ? null : result.get(result.size() - 1);
            // Uses <= so touching intervals also merge. Example: [1,3), [2,5), [5,6), [8,9) become
            // [1,6) and [8,9). An interval inside the last one changes nothing.
            if (last != null && interval.getStartMillis() <= last.getEndMillis()) {
                if (interval.getEndMillis() > last.getEndMillis()) {
                    result.set(result.size() - 1, last.withEndMillis(interval.getEndMillis()));
                }
            } else {
                result.add(interval);
            }
        }
        return result;
    }

    /** Части базового интервала, не покрытые ни одним из интервалов. */
    @NotNull
    public static List<Interval> invertIntervals(@NotNull Interval base, @NotNull Collection<Interval> intervals) {
        List<Interval> result = new ArrayList<>();
        long start = base.getStartMillis();
        for (Interval interval : merge(intervals)) {
            // Merged input is sorted by start, so intervals ending before the current position are
            // skipped, and the first one starting at or after the base end stops the loop.
            if (interval.getEndMillis() <= start) {
                continue;
            }
            if (interval.getStartMillis() >= base.getEndMillis()) {
                break;
            }
            if (interval.getStartMillis() > start) {
                // Gaps take the base chronology. Example: base [0,10) with [2,4), [3,6) and [8,12)
                // merges to [2,6) and [8,12), giving [0,2) and [6,8).
                result.add(new Interval(start, interval.getStartMillis(), base.getChronology()));
            }
            start = interval.getEndMillis();
        }
        // Adds the tail left after the last covering interval. With no intervals at all, this
        // returns the whole base.
        if (start < base.getEndMillis()) {
            result.add(new Interval(start, base.getEndMillis(), base.getChronology()));
        }
        return result;
    }
}
