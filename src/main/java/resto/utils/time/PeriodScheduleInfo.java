/*
 * Holds a named schedule as an id, a name and an ordered list of day-and-time periods, and answers
 * questions about it by delegating to each PeriodScheduleItem. The schedule intersects another
 * one, or is active at a moment, when any one of its items does, so an empty list never matches.
 * It can group its items by weekday and render itself as its quoted name followed by the short
 * form of each item.
 */
package resto.utils.time;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDateTime;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;
import resto.front.order.discount.DiscountPeriod;

/**
 * Именованное расписание из набора периодов.
 */
@DataClassEntityField
public class PeriodScheduleInfo {
    @NotNull
    private final Guid id;
    @NotNull
    private final String name;

    /**
     * The list is stored through a custom Hibernate XML type; it is final, so the constructors
     * fill it in place instead of replacing it.
     */
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                @Parameter(name = "className", value = "PeriodScheduleInfo"),
                @Parameter(name = "fieldName", value = "periods")
            }
    )
    @NotNull
    @org.hibernate.validator.NotNull
    private final List<PeriodScheduleItem> periods = Lists.newArrayList();

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PeriodScheduleInfo() {
        // id and name stay null here, and the periods list starts empty.
        id = null;
        name = null;
    }

    public PeriodScheduleInfo(@NotNull Guid id, @NotNull String name, List<PeriodScheduleItem> periods) {
        this.id = id;
        this.name = name;
        // The argument's items are copied into this object's own list, so later changes to the
        // caller's list are not seen here.
        this.periods.clear();
        this.periods.addAll(periods);
    }

    public PeriodScheduleInfo(DiscountPeriod schedule) {
        this.id = schedule.getId();
        this.name = schedule.getName();
        this.periods.clear();
        this.periods.addAll(schedule.getPeriods());
    }

    /**
     * Пересекаются ли два расписания.
     */
    public boolean intersects(PeriodScheduleInfo that) {
        // Compares every pair of items, so the cost is the product of the two list sizes; it
        // returns on the first overlapping pair.
        for (PeriodScheduleItem thisItem : this.periods) {
            for (PeriodScheduleItem thatItem : that.periods) {
                if (thisItem.intersects(thatItem))
                    return true;
            }
        }
        return false;
    }

    /**
     * Активно ли расписание в заданное время.
     */
    @SuppressWarnings({"SimplifiableIfStatement"})
    public boolean isActiveAt(LocalDateTime localDateTime) {
        for (PeriodScheduleItem item : periods) {
            if (item.isActiveAt(localDateTime))
                return true;
        }
        return false;
    }

    /**
     * Выбрать периоды, действующие в заданный день недели
     */
    public List<PeriodScheduleItem> getPeriodsByDay(WeekDays day) {
        // Keeps the items' original order, and an item listed for several days is returned for
        // each of them.
        List<PeriodScheduleItem> dayItems = Lists.newArrayList();
        for (PeriodScheduleItem item : periods) {
            if (item.getDaysOfWeek().contains(day))
                dayItems.add(item);
        }
        return dayItems;
    }

    /**
     * Рассортировать периоды по дням
     */
    public Map<WeekDays, List<PeriodScheduleItem>> getPeriodsByDays() {
        Map<WeekDays, List<PeriodScheduleItem>> itemsByDay = Maps.newLinkedHashMap();
        // Every weekday gets an empty list first, so the get below never returns null, and days
        // with no periods still appear, in enum order.
        for (WeekDays day : WeekDays.values()) {
            itemsByDay.put(day, new ArrayList<>());
        }
        for (PeriodScheduleItem item : periods) {
            for (WeekDays day : item.getDaysOfWeek()) {
                itemsByDay.get(day).add(item);
            }
        }
        return itemsByDay;
    }

    // Getters

    @NotNull
    public Guid getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public List<PeriodScheduleItem> getPeriods() {
        // Returns the live list, so additions made through it change equals and hashCode.
        return periods;
    }

    // Java

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PeriodScheduleInfo))
            return false;

        PeriodScheduleInfo that = (PeriodScheduleInfo) o;

        if (!id.equals(that.id)) return false;
        if (!name.equals(that.name)) return false;
        // List equality depends on order: the same items in another order make the two schedules
        // unequal.
        if (!periods.equals(that.periods)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + periods.hashCode();
        return result;
    }

    // Formatting

    public String formatShort() {
        // Doubled quotes are MessageFormat's escape for a literal quote, so a schedule named Lunch
        // with two items prints as 'Lunch' (first, second), with the items' short forms joined by
        // a comma and a space.
        return MessageFormat.format("''{0}'' ({1})", name,
                periods.stream().map(PeriodScheduleItem::formatShort).collect(Collectors.joining(", ")));
    }

    @Override
    public String toString() {
        return formatShort();
    }
}
