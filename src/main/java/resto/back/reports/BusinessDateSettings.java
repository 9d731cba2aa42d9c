/*
 * Holds the time of day at which a business day begins and turns a business date into the moment
 * that day starts. Three getStartOfDay overloads accept a DateInfo, a Joda LocalDate or a plain
 * Date. The Date overload wraps its argument with the start time into a DateInfo and delegates to
 * the DateInfo overload. Equality and hash code depend only on the start time.
 */
package resto.back.reports;

import java.util.Date;
import java.util.Objects;

import org.hibernate.validator.NotNull;
import org.joda.time.LocalDate;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.ObsoleteFields;
import resto.utils.DateInfo;
import resto.utils.DayTime;

@DataClassEntityField
@ObsoleteFields({"dayEndTime"})
public class BusinessDateSettings {
    public BusinessDateSettings(@org.jetbrains.annotations.NotNull DayTime dayStartTime) {
        this.dayStartTime = dayStartTime;
    }

    // No-argument constructor that leaves dayStartTime null until setDayStartTime is called.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected BusinessDateSettings() {
    }

    @org.jetbrains.annotations.NotNull
    public DayTime getDayStartTime() {
        return dayStartTime;
    }

    public void setDayStartTime(@org.jetbrains.annotations.NotNull DayTime dayStartTime) {
        this.dayStartTime = dayStartTime;
    }

    public Date getStartOfDay(DateInfo businessDate) {
        return businessDate.toDate(dayStartTime);
    }

    public Date getStartOfDay(LocalDate businessDate) {
        // Joda's toDate converts the combined date and start time using the JVM default time zone.
        return businessDate.toLocalDateTime(dayStartTime.toLocalTime()).toDate();
    }

    public Date getStartOfDay(Date date) {
        return getStartOfDay(new DateInfo(date, dayStartTime.toLocalTime()));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BusinessDateSettings that = (BusinessDateSettings) o;
        return Objects.equals(dayStartTime, that.dayStartTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dayStartTime);
    }

    @NotNull
    @org.jetbrains.annotations.NotNull
    private DayTime dayStartTime;
}
