/*
 * Describes one recurring window: a start time (inclusive), an end time (exclusive) and the
 * weekdays on which the window applies. An end of midnight is treated as the end of the day, both
 * when testing overlap with another item and when testing a moment. Two items intersect only if
 * their time windows overlap and they share at least one weekday. The day set is copied into an
 * unmodifiable EnumSet, so its iteration and the formatted text follow enum order.
 */
package resto.utils.time;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

import resto.RestoException;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;

/**
 * Элемент расписания действия скидки.
 *
 */
@DataClassEntityField
public class PeriodScheduleItem {
    /**
     * Время начала действия скидки (включительно)
     */
    @NotNull @org.jetbrains.annotations.NotNull
    private final LocalTime begin;
    /**
     * Время окончания действия скидки (не включительно)
     */
    @NotNull @org.jetbrains.annotations.NotNull
    private final LocalTime end;

    /**
     * Множество дней недели, когда действует скидка
     */
    @NotNull @org.jetbrains.annotations.NotNull
    private final Set<WeekDays> daysOfWeek;

    @ConstructorWithoutArgs
    public PeriodScheduleItem() {
        // Midnight to midnight spans the whole day, but with no weekdays this item is never active
        // and intersects nothing.
        begin = LocalTime.MIDNIGHT;
        end = LocalTime.MIDNIGHT;
        daysOfWeek = Collections.unmodifiableSet(EnumSet.noneOf(WeekDays.class));
    }

    public PeriodScheduleItem(@org.jetbrains.annotations.NotNull LocalTime begin,
            @org.jetbrains.annotations.NotNull LocalTime end,
            @org.jetbrains.annotations.NotNull Set<WeekDays> daysOfWeek) {
        this.begin = begin;
        this.end = end;
        // Copying into an EnumSet drops duplicates and orders the days by the enum; later changes
        // to the caller's set do not affect this item.
        this.daysOfWeek = Collections.unmodifiableSet(Sets.newEnumSet(daysOfWeek, WeekDays.class));
    }

    /**
     * Пересекаются ли два расписания.
     */
    public boolean intersects(PeriodScheduleItem that) {
        return this.intersectsByTime(that) && !Collections.disjoint(this.daysOfWeek, that.daysOfWeek);
    }

    /**
     * Пересекаются ли два расписания по времени.
     */
    public boolean intersectsByTime(PeriodScheduleItem that) {
        // Half-open windows overlap when each begins before the other ends, and a midnight end
        // counts as 24:00. For 10:00..12:00 against 12:00..14:00 the second test fails, so
        // touching windows do not overlap. For 22:00..00:00 against 23:00..23:30 it passes,
        // because the midnight end is accepted.
        return (begin.isBefore(that.end) || that.end.equals(LocalTime.MIDNIGHT)) &&
                (that.begin.isBefore(end) || end.equals(LocalTime.MIDNIGHT));
    }

    /**
     * Активно ли расписание в заданное время.
     */
    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    public boolean isActiveAt(LocalDateTime localDateTime) {
        // Only the weekday of the given moment is checked, so a window is never carried over from
        // the previous day.
        WeekDays day = WeekDays.getBy(localDateTime);
        LocalTime time = localDateTime.toLocalTime();

        // Проверяем действие только на текущий день
        if (!daysOfWeek.contains(day))
            return false;

        if (begin.compareTo(time) > 0)
            return false;
        // begin is inclusive and end is exclusive unless it is midnight: 09:00..18:00 is active at
        // 09:00 and inactive at 18:00, while 22:00..00:00 is active at 23:59.
        if (time.compareTo(end) >= 0 && !end.equals(LocalTime.MIDNIGHT))
            return false;
        return true;
    }

    // Getters

    @org.jetbrains.annotations.NotNull
    public LocalTime getBegin() {
        return begin;
    }

    @org.jetbrains.annotations.NotNull
    public LocalTime getEnd() {
        return end;
    }

    @org.jetbrains.annotations.NotNull
    public Set<WeekDays> getDaysOfWeek() {
        return daysOfWeek;
    }

    /**
     * Единственный день недели, в который действует расписание, или null, если дней нет.
     */
    @Nullable
    public WeekDays getSingleDayOfWeek() {
        // Returns null for an empty set and the only element for a single day; more than one day
        // throws, with this item's short form in the message.
        switch (daysOfWeek.size()) {
            case 0:
                return null;
            case 1:
                return daysOfWeek.iterator().next();
            default:
                throw RestoException.format("Schedule contains more than one week day: %s", this);
        }
    }

    // Java

    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PeriodScheduleItem))
            return false;

        PeriodScheduleItem that = (PeriodScheduleItem) o;

        if (!begin.equals(that.begin)) return false;
        if (!daysOfWeek.equals(that.daysOfWeek)) return false;
        if (!end.equals(that.end)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal items get equal hash codes.
        int result = begin.hashCode();
        result = 31 * result + end.hashCode();
        result = 31 * result + daysOfWeek.hashCode();
        return result;
    }

    // Formatting

    /**
     * Краткое текстовое представление периода.
     */
    public String formatShort() {
        String days;
        // A set holding every weekday is shown as one localized every-day phrase; otherwise the
        // short names of the chosen days are joined in enum order with no separator.
        if (daysOfWeek.size() == WeekDays.values().length) {
            days = LocalizationUtil.getMessage(RestoServerResources.WeekDaysEveryDay);
        } else {
            StringBuilder sb = new StringBuilder();
            for (WeekDays day : WeekDays.values()) {
                if (daysOfWeek.contains(day))
                    sb.append(LocalizationUtil.getEnumShortName(day));
            }
            days = sb.toString();
        }
        // Both times use the pattern of DateUtils.TIME_FORMAT, giving begin..end followed by a
        // space and the day text.
        return String.format("%s..%s %s",
                begin.toString(DateUtils.TIME_FORMAT.getPattern()),
                end.toString(DateUtils.TIME_FORMAT.getPattern()),
                days);
    }

    @Override
    public String toString() {
        return formatShort();
    }
}
