/*
 * Holds a chain's calendar settings (first weekday, minimal days in the first week, the day and
 * month a period starts, and a middle day of month) and uses the first-day-of-month setting to
 * find where an accounting month begins. Equality and hashing cover all five fields.
 */
package resto.chain.corporation;

import java.util.Date;
import java.util.Objects;

import org.joda.time.LocalDate;

import resto.db.DataClassEntityField;
import resto.utils.time.WeekDays;

@DataClassEntityField
public class DateFormatSettings {
    private WeekDays firstDayOfWeek;
    private int minimalDaysInFirstWeek;
    private int firstDayOfMonth;
    private int firstMonthOfYear;
    private int middleDayOfMonth;

    /**
     * Leaves every field at its Java default: a null weekday and zero for all ints.
     */
    protected DateFormatSettings() {
    }

    public DateFormatSettings(WeekDays firstDayOfWeek, int minimalDaysInFirstWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
        this.minimalDaysInFirstWeek = minimalDaysInFirstWeek;
        // Defaults: months start on their first day, the year starts at month index 0, and the
        // middle of a month is day 15.
        this.firstDayOfMonth = 1;
        this.firstMonthOfYear = 0;
        this.middleDayOfMonth = 15;
    }

    public WeekDays getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public void setFirstDayOfWeek(WeekDays firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public int getMinimalDaysInFirstWeek() {
        return minimalDaysInFirstWeek;
    }

    public void setMinimalDaysInFirstWeek(int minimalDaysInFirstWeek) {
        this.minimalDaysInFirstWeek = minimalDaysInFirstWeek;
    }

    public int getFirstDayOfMonth() {
        return firstDayOfMonth;
    }

    public void setFirstDayOfMonth(int firstDayOfMonth) {
        this.firstDayOfMonth = firstDayOfMonth;
    }

    public int getFirstMonthOfYear() {
        return firstMonthOfYear;
    }

    public void setFirstMonthOfYear(int firstMonthOfYear) {
        this.firstMonthOfYear = firstMonthOfYear;
    }

    public int getMiddleDayOfMonth() {
        return middleDayOfMonth;
    }


    public void setMiddleDayOfMonth(int middleDayOfMonth) {
        this.middleDayOfMonth = middleDayOfMonth;
    }

    /**
     * The month is zero-based, so it gets 1 added for Joda's one-based months; firstDayOfMonth
     * must exist in that month or the LocalDate constructor throws.
     */
    public Date getStartOfMonth(int year, int month) {
        return new LocalDate(year, month + 1, firstDayOfMonth).toDateTimeAtStartOfDay().toDate();
    }

    public Date getStartOfMonth(Date date) {
        // Moving back firstDayOfMonth - 1 days assigns dates before the start day to the previous
        // month. With firstDayOfMonth 5, March 3 becomes February 27, giving February 5; March 10
        // becomes March 6, giving March 5.
        LocalDate day = new LocalDate(date).plusDays(1 - firstDayOfMonth);
        // The month is turned back to zero-based to match the other overload.
        return getStartOfMonth(day.getYear(), day.getMonthOfYear() - 1);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DateFormatSettings that = (DateFormatSettings) o;
        return minimalDaysInFirstWeek == that.minimalDaysInFirstWeek &&
                firstDayOfMonth == that.firstDayOfMonth &&
                firstMonthOfYear == that.firstMonthOfYear &&
                middleDayOfMonth == that.middleDayOfMonth &&
                firstDayOfWeek == that.firstDayOfWeek;
    }

    @Override
    public int hashCode() {
        return Objects.hash(firstDayOfWeek, minimalDaysInFirstWeek, firstDayOfMonth, firstMonthOfYear, middleDayOfMonth);
    }
}
