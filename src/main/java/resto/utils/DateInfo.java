package resto.utils;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Календарная дата без времени (например, учётный день или день рождения).
 */
@DataClass
public class DateInfo implements Serializable, Comparable<DateInfo> {
    private static final long serialVersionUID = 1L;

    /** Начало дня даты. */
    private Date date;

    @ConstructorWithoutArgs
    protected DateInfo() {
    }

    /** День, в который попадает момент времени. */
    public DateInfo(@NotNull Date date) {
        // The calendar day is taken in the JVM default time zone.
        this(LocalDate.fromDateFields(date));
    }

    /**
     * Учётный день момента времени при начале дня в dayStartTime: момент до начала дня
     * относится к предыдущему дню.
     */
    public DateInfo(@NotNull Date date, @NotNull LocalTime dayStartTime) {
        // Shifting back by the day start moves early-morning moments into the previous day. With a
        // 05:00 start, 03:00 on the 2nd gives the 1st, and 06:00 gives the 2nd.
        this(LocalDateTime.fromDateFields(date).minusMillis(dayStartTime.getMillisOfDay()).toLocalDate());
    }

    public DateInfo(@NotNull LocalDate localDate) {
        // Stored as midnight in the default time zone.
        this.date = localDate.toDate();
    }

    @NotNull
    public LocalDate toLocalDate() {
        return LocalDate.fromDateFields(date);
    }

    /** Начало дня. */
    @NotNull
    public Date toDate() {
        // Returns a copy, so changing it does not change this object.
        return DateUtils.copyDateNotNull(date);
    }

    /** Момент времени time в этот день. */
    @NotNull
    public Date toDate(@NotNull DayTime time) {
        // Minutes are added to midnight, so a DayTime past 24:00 lands on the next day: 25:30
        // gives 01:30 the day after.
        return toLocalDate().toLocalDateTime(LocalTime.MIDNIGHT).plusMinutes(time.getMinutes()).toDate();
    }

    @NotNull
    public DateInfo plusDays(int days) {
        return new DateInfo(toLocalDate().plusDays(days));
    }

    @Override
    public int compareTo(@NotNull DateInfo o) {
        return toLocalDate().compareTo(o.toLocalDate());
    }

    @Override
    public boolean equals(Object o) {
        // Equality, hash and ordering go through the local date, so stored values on the same day
        // are equal whatever their time.
        return this == o || o instanceof DateInfo && toLocalDate().equals(((DateInfo) o).toLocalDate());
    }

    @Override
    public int hashCode() {
        return toLocalDate().hashCode();
    }

    @Override
    public String toString() {
        return DateUtils.DATE_FORMAT.format(date);
    }
}
