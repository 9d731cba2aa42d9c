/*
 * Holds a day close time and whether to display the employee, with equality and hashing over both
 * fields.
 */
package resto.back.reports;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalTime;

import resto.db.DataClassEntityField;
import resto.utils.DayTime;

@DataClassEntityField
public class OperationalDaySettings {
    @Nullable
    private DayTime dayCloseTime;
    private boolean displayEmployee;

    /**
     * Leaves dayCloseTime null and displayEmployee false.
     */
    protected OperationalDaySettings() {
    }

    public OperationalDaySettings(@Nullable DayTime dayCloseTime, boolean displayEmployee) {
        this.dayCloseTime = dayCloseTime;
        this.displayEmployee = displayEmployee;
    }

    public LocalTime getDayCloseTime() {
        // если время закрытия дня не задано, используется 23:00
        if (dayCloseTime == null) {
            // The getter stores the 23:00 default into the field, so after the first read the
            // object compares and hashes as if that time had been set.
            dayCloseTime = new DayTime(23, 0);
        }
        return dayCloseTime.toLocalTime();
    }

    public void setDayCloseTime(@Nullable DayTime dayCloseTime) {
        this.dayCloseTime = dayCloseTime;
    }

    public boolean isDisplayEmployee() {
        return displayEmployee;
    }

    public void setDisplayEmployee(boolean displayEmployee) {
        this.displayEmployee = displayEmployee;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OperationalDaySettings that = (OperationalDaySettings) o;
        return displayEmployee == that.displayEmployee &&
               Objects.equals(dayCloseTime, that.dayCloseTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dayCloseTime, displayEmployee);
    }
}
