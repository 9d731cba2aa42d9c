/*
 * Defines the report date groupings (whole period, day, half-month, month, quarter, year, week)
 * used to split report rows by date. Each constant except TOTAL_ONLY carries a handler whose
 * vendor-specific SQL expressions are built once, while this enum loads, and contain placeholders
 * that the handler later fills from DateFormatSettings. The handler turns the grouped integer
 * columns back into the end date of each period, finds the start of the period holding a date, and
 * steps a Calendar from one period start to the next. The static helpers compose date shifts so
 * that custom month, year and week starts map onto calendar units before year, month or day parts
 * are taken.
 */
package resto.back.reports;

import static java.lang.String.format;
import static resto.db.DbSqlFunctions.dateAdd;
import static resto.utils.DateUtils.TIMESTAMP_FORMAT;
import static resto.utils.DateUtils.truncateToDay;

import com.google.common.collect.ImmutableMap;

import java.util.Calendar;
import java.util.Date;

import javax.persistence.Transient;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

import resto.RestoProperties;
import resto.chain.corporation.DateFormatSettings;
import resto.core.RestoServiceLocator;
import resto.db.DataClassEntityField;
import resto.db.DbSqlFunctions;
import resto.db.DbVendor;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DateDetalization implements LocalizableName {
    /**
     * Has no handler, so isTrivial returns true and rows are not split by date.
     */
    TOTAL_ONLY("За весь период", null),
    /**
     * Groups by year, zero-based month and day of the date after correctDay, whose hour and minute
     * placeholders the handler sets to zero.
     */
    DAY("За день",
            new DateDetalizationHandler(
                    new String[]{
                            yearOf(correctDay(date())),
                            monthOf(correctDay(date())),
                            dayOf(correctDay(date()))},
                    new String[]{"__year", "__month", "__day"}) {
                @Override
                protected Date doParseEndOfPeriod(Object[] data, int pos, DateFormatSettings settings) {
                    // Month columns are zero-based, hence the +1; the end is midnight of the next
                    // day, e.g. 2024, 0, 31 gives 2024-02-01.
                    return new LocalDate(toIntSafe(data[pos]), toIntSafe(data[pos + 1]) + 1, toIntSafe(data[pos + 2])).
                            plusDays(1).toDateTimeAtStartOfDay().toDate();
                }

                @Override
                public Date getStartOfPeriod(Date date, DateFormatSettings settings) {
                    return truncateToDay(date);
                }

                @Override
                protected void increment(Calendar cal, DateFormatSettings settings) {
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                }
            }),
    /**
     * correctMonth moves the date back by (first day of month − 1) days so a custom month start
     * lands in its calendar month; with first day 5, 2024-02-04 becomes 2024-01-31 and counts as
     * January.
     */
    MONTH("За месяц",
            new DateDetalizationHandler(
                    new String[]{
                            yearOf(correctMonth(date())),
                            monthOf(correctMonth(date()))},
                    new String[]{"__year", "__month"}) {
                @Override
                protected Date doParseEndOfPeriod(Object[] data, int pos, DateFormatSettings settings) {
                    // The end is the configured first day of the following month, e.g. 2024, 0
                    // with first day 5 gives 2024-02-05.
                    return new LocalDate(toIntSafe(data[pos]), toIntSafe(data[pos + 1]) + 1, 1).plusMonths(1).
                            withDayOfMonth(settings.getFirstDayOfMonth()).toDateTimeAtStartOfDay().toDate();

                }

                @Override
                public Date getStartOfPeriod(Date date, DateFormatSettings settings) {
                    return settings.getStartOfMonth(date);
                }

                @Override
                protected void increment(Calendar cal, DateFormatSettings settings) {
                    cal.add(Calendar.MONTH, 1);
                }
            }),
    /**
     * correctYear also shifts back by the zero-based first month of the year; with April (3) as
     * start, 2024-03-10 becomes 2023-12-10 and is grouped in 2023.
     */
    YEAR("За год",
            new DateDetalizationHandler(
                    new String[]{
                            yearOf(correctYear(date()))},
                    new String[]{"__year"}) {
                @Override
                protected Date doParseEndOfPeriod(Object[] data, int pos, DateFormatSettings settings) {
                    // The end is the configured first month (zero-based, hence +1) and first day
                    // in the following year; year 2023 with start month 3 and day 1 gives
                    // 2024-04-01.
                    return new LocalDate(toIntSafe(data[pos]), 1, 1).plusYears(1).
                            withMonthOfYear(settings.getFirstMonthOfYear() + 1).withDayOfMonth(settings.
                            getFirstDayOfMonth()).toDateTimeAtStartOfDay().toDate();
                }

                @Override
                public Date getStartOfPeriod(Date date, DateFormatSettings settings) {
                    return getStartOfYear(date, settings);
                }

                @Override
                protected void increment(Calendar cal, DateFormatSettings settings) {
                    cal.add(Calendar.YEAR, 1);
                }
            }),
    /**
     * The third column is 0 when the corrected day of month lies between the first and middle day,
     * inclusive, and 1 otherwise.
     */
    HALF_MONTH("За полмесяца",
            new DateDetalizationHandler(
                    new String[]{
                            yearOf(correctMonth(date())),
                            monthOf(correctMonth(date())),
                            format("CASE WHEN %s BETWEEN {D} AND {MmD} THEN 0 ELSE 1 END", dayOf(correctDay(date())))},
                    new String[]{"__year", "__month", "__half"}) {
                @Override
                protected Date doParseEndOfPeriod(Object[] data, int pos, DateFormatSettings settings) {
                    // Starts from the first calendar day of the grouped month.
                    LocalDate result = new LocalDate(toIntSafe(data[pos]), toIntSafe(data[pos + 1]) + 1, 1);
                    boolean firstHalf = 0 == toIntSafe(data[pos + 2]);
                    // A first half ends the day after the middle day, e.g. middle 15 on 2024-01-01
                    // gives 2024-01-16; a second half ends on the first of the next month.
                    result = firstHalf ? result.plusDays(settings.getMiddleDayOfMonth()) : result.plusMonths(1);
                    return result.toDateTimeAtStartOfDay().toDate();
                }

                @Override
                public Date getStartOfPeriod(Date date, DateFormatSettings settings) {
                    return getStartOfMonthHalf(date, settings);
                }

                @Override
                protected void increment(Calendar cal, DateFormatSettings settings) {
                    // Same > test as getStartOfMonthHalf: a day past the middle jumps to the first
                    // day of the next month, any other day jumps to the day after the middle.
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    boolean secondHalf = day > settings.getMiddleDayOfMonth();
                    if (secondHalf) {
                        cal.add(Calendar.MONTH, 1);
                        cal.set(Calendar.DAY_OF_MONTH, settings.getFirstDayOfMonth());
                    } else {
                        cal.set(Calendar.DAY_OF_MONTH, settings.getMiddleDayOfMonth() + 1);
                    }
                }
            }),
    /**
     * The quarter column is the zero-based month, after the year-start shift, divided by 3 and
     * truncated, giving 0 to 3.
     */
    QUARTER("За квартал",
            new DateDetalizationHandler(
                    new String[]{
                            yearOf(correctYear(date())),
                            DbSqlFunctions.truncNumber(monthOf(correctYear(date())) + " / 3")},
                    new String[]{"__year", "__quarter"}) {
                @Override
                protected Date doParseEndOfPeriod(Object[] data, int pos, DateFormatSettings settings) {
                    int quarter = toIntSafe(data[pos + 1]);
                    // Adds the first month of the year plus three months per finished quarter to
                    // January 1; with start month 0 and quarter 0 this gives April 1, then moved
                    // to the configured first day.
                    return new LocalDate(toIntSafe(data[pos]), 1, 1).
                            plusMonths(settings.getFirstMonthOfYear() + 3 * (quarter + 1)).
                            withDayOfMonth(settings.getFirstDayOfMonth()).toDateTimeAtStartOfDay().toDate();
                }

                @Override
                public Date getStartOfPeriod(Date date, DateFormatSettings settings) {
                    return getStartOfQuarter(date, settings);
                }

                @Override
                protected void increment(Calendar cal, DateFormatSettings settings) {
                    cal.add(Calendar.MONTH, 3);
                }
            }),
    /**
     * Groups by one week number counted back from SOME_SATURDAY_IN_FUTURE, so earlier dates get
     * larger numbers.
     */
    WEEK("За неделю",
            new DateDetalizationHandler(
                    createWeekSql(),
                    new String[]{"__week"}) {
                @Override
                protected Date doParseEndOfPeriod(Object[] data, int pos, DateFormatSettings settings) {
                    // номер недели отсчитывается назад от SOME_SATURDAY_IN_FUTURE
                    int week = toIntSafe(data[pos]);
                    // Inverts the week number: the reference Saturday minus seven days per week,
                    // plus the first weekday's calendar number, gives the period end.
                    return SOME_SATURDAY_IN_FUTURE.plusDays(settings.getFirstDayOfWeek().getCalendarNumber() - week * 7).
                            toDateTimeAtStartOfDay().toDate();
                }

                @Override
                public Date getStartOfPeriod(Date date, DateFormatSettings settings) {
                    return getStartOfWeek(date, settings);
                }

                @Override
                protected void increment(Calendar cal, DateFormatSettings settings) {
                    cal.add(Calendar.WEEK_OF_YEAR, 1);
                }
            });

    /**
     * Enum constants are created before this field is assigned, so it is read only at run time, by
     * WEEK's parsing.
     */
    private static final LocalDate SOME_SATURDAY_IN_FUTURE = getSomeSaturdayInFuture();

    @Transient
    private final DateDetalizationHandler handler;

    /**
     * Week number is the whole days from the corrected date to the reference Saturday divided by
     * 7; it calls getSomeSaturdayInFuture itself because the static field is still null while
     * constants are built. Any vendor other than MSSQL or POSTGRES throws, which makes loading
     * this enum fail.
     */
    private static String[] createWeekSql() {
        DbVendor dbVendor = RestoServiceLocator.get(RestoProperties.class).getDbVendor();
        switch (dbVendor) {
            case MSSQL:
                return new String[]{format("(DATEDIFF(day, %s, '%s') / 7)",
                    correctWeek(date()), TIMESTAMP_FORMAT.format(getSomeSaturdayInFuture().toDateTimeAtStartOfDay().toDate()))};
            case POSTGRES:
                return new String[]{format("TRUNC(DATE_PART('day', '%s' - DATE_TRUNC('day', %s)) / 7)",
                        TIMESTAMP_FORMAT.format(getSomeSaturdayInFuture().toDateTimeAtStartOfDay().toDate()), correctWeek(date()))};
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Quoted placeholder for the date column; buildSQLProjectionAndGroup replaces it with the real
     * column name.
     */
    public static String date() {
        return '"' + "date" + '"';
    }

    /**
     * Subtracts {H} hours and {m} minutes from the expression; the handler replaces both
     * placeholders with 0.
     */
    private static String correctDay(String expr) {
        return dateAdd("hour", "-{H}", dateAdd("minute", "-{m}", expr));
    }

    private static String correctMonth(String expr) {
        return dateAdd("day", "1-{D}", correctDay(expr));
    }

    private static String correctYear(String expr) {
        return dateAdd("month", "-{M}", correctMonth(expr));
    }

    /**
     * Moves the date back by (first weekday number − 1) days after the day correction.
     */
    private static String correctWeek(String expr) {
        return dateAdd("day", "1 - {WsD}", correctDay(expr));
    }

    /**
     * The vendor is read from RestoProperties on each call, and these helpers run during enum
     * initialization, so the service locator must be ready before this class loads.
     */
    private static String yearOf(String expr) {
        DbVendor dbVendor = RestoServiceLocator.get(RestoProperties.class).getDbVendor();
        switch (dbVendor) {
            case MSSQL:
                return format("YEAR(%s)", expr);
            case POSTGRES:
                return format("DATE_PART('year', %s)", expr);
            default:
                throw new IllegalStateException();
        }
    }

    private static String monthOf(String expr) {
        // номер месяца приводится к отсчёту с нуля
        DbVendor dbVendor = RestoServiceLocator.get(RestoProperties.class).getDbVendor();
        switch (dbVendor) {
            case MSSQL:
                return format("(MONTH(%s) - 1)", expr);
            case POSTGRES:
                return format("(DATE_PART('month', %s) - 1)", expr);
            default:
                throw new IllegalStateException();
        }
    }

    private static String dayOf(String expr) {
        DbVendor dbVendor = RestoServiceLocator.get(RestoProperties.class).getDbVendor();
        switch (dbVendor) {
            case MSSQL:
                return format("DAY(%s)", expr);
            case POSTGRES:
                return format("DATE_PART('day', %s)", expr);
            default:
                throw new IllegalStateException();
        }
    }

    @NotNull
    private static LocalDate getSomeSaturdayInFuture() {
        // Joda withDayOfWeek picks the Saturday in the same Monday-based week as 1 January 2500.
        return new LocalDate(2500, 1, 1).withDayOfWeek(DateTimeConstants.SATURDAY);
    }

    DateDetalization(String name, DateDetalizationHandler handler) {
        this.handler = handler;
    }

    public DateDetalizationHandler getHandler() {
        return handler;
    }

    /**
     * @return Возвращает true для {@link DateDetalization#TOTAL_ONLY},
     * т.к. он не требует разбиения выборки по датам
     */
    public boolean isTrivial() {
        return handler == null;
    }

    @NotNull
    private static Date getStartOfQuarter(@NotNull Date date, @NotNull DateFormatSettings settings) {
        // Takes the configured month start, shifts back by the first month of the year, snaps to
        // the first month of the calendar quarter, then shifts forward again. With start month 3
        // and first day 1, 2024-05-10 gives 2024-05-01, 2024-02-01, 2024-01-01, then 2024-04-01.
        Date startOfMonth = settings.getStartOfMonth(date);
        LocalDate day = new LocalDate(startOfMonth);
        day = day.minusMonths(settings.getFirstMonthOfYear());
        day = day.withMonthOfYear(MONTH_TO_FIRST_MONTH_OF_QUARTER.get(day.getMonthOfYear()));

        return day.plusMonths(settings.getFirstMonthOfYear()).toDateTimeAtStartOfDay().toDate();
    }

    @NotNull
    private static Date getStartOfWeek(@NotNull Date date, @NotNull DateFormatSettings settings) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(truncateToDay(date));
        // Shifts by 2 minus the first weekday's calendar number and, for a Sunday start, one more
        // week back, before setting the weekday.
        cal.add(Calendar.DAY_OF_WEEK, 2 - settings.getFirstDayOfWeek().getCalendarNumber());
        if (settings.getFirstDayOfWeek().getCalendarNumber() == Calendar.SUNDAY) {
            cal.add(Calendar.WEEK_OF_YEAR, -1);
        }
        cal.set(Calendar.DAY_OF_WEEK, settings.getFirstDayOfWeek().getCalendarNumber());
        return cal.getTime();
    }

    @NotNull
    private static Date getStartOfYear(@NotNull Date date, @NotNull DateFormatSettings settings) {
        // Removes the first-day and first-month offsets to find the year, then sets the configured
        // month and day; with start month 3 and day 1, 2024-02-10 goes to 2023-11-10 and then
        // 2023-04-01.
        return new LocalDate(date).
                minusDays(settings.getFirstDayOfMonth() - 1).
                minusMonths(settings.getFirstMonthOfYear()).withMonthOfYear(settings.getFirstMonthOfYear() + 1).
                withDayOfMonth(settings.getFirstDayOfMonth()).
                toDateTimeAtStartOfDay().toDate();
    }

    @NotNull
    private static Date getStartOfMonthHalf(@NotNull Date date, @NotNull DateFormatSettings settings) {
        LocalDate result = new LocalDate(date);
        // Days after the middle day count as the second half. This uses >, as increment
        // does.
        boolean secondHalf = result.getDayOfMonth() > settings.getMiddleDayOfMonth();
        // The first half starts on the configured first day, the second on the day after the
        // middle; with middle 15, day 20 gives day 16.
        result = secondHalf ? result.withDayOfMonth(settings.getMiddleDayOfMonth() + 1) : result.withDayOfMonth(settings.getFirstDayOfMonth());
        return result.toDateTimeAtStartOfDay().toDate();
    }


    // округляет число до целого, проверяя, что дробной части нет
    public static int toIntSafe(Object number) {
        // Accepts only values whose rounding equals truncation, e.g. 2.0 passes while 2.5 rounds
        // to 3 but truncates to 2 and fails with IllegalArgumentException from Validate.
        double d = ((Number) number).doubleValue();
        int round = (int) Math.round(d);
        Validate.isTrue(round == (int) d);
        return round;
    }

    /**
     * Calendar month (1 to 12) to the first month of its calendar quarter, looked up by
     * getStartOfQuarter after the year-start shift.
     */
    private static final ImmutableMap<Integer, Integer> MONTH_TO_FIRST_MONTH_OF_QUARTER = ImmutableMap.<Integer, Integer>builder().
            put(1, 1).
            put(2, 1).
            put(3, 1).
            put(4, 4).
            put(5, 4).
            put(6, 4).
            put(7, 7).
            put(8, 7).
            put(9, 7).
            put(10, 10).
            put(11, 10).
            put(12, 10).build();
}
