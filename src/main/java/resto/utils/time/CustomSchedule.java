/*
 * Holds a value together with, for each weekday, the time-of-day intervals in which that value
 * applies. The EnumMap iterates its days in MONDAY..SUNDAY order, whatever order the caller's map
 * used.
 */
package resto.utils.time;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Недельное расписание: по дням недели - интервалы, в которые действует значение value.
 *
 * @param <T> тип значения
 */
@DataClassEntityField
public class CustomSchedule<T> {

    @Nullable
    private final T value;
    @NotNull
    private final Map<WeekDays, List<LocalTimeInterval>> intervalsByDays = new EnumMap<>(WeekDays.class);

    @ConstructorWithoutArgs
    protected CustomSchedule() {
        value = null;
    }

    public CustomSchedule(@Nullable T value, @NotNull Map<WeekDays, List<LocalTimeInterval>> intervalsByDays) {
        this.value = value;
        // The entries are copied into this object's own map, so later changes to the caller's map
        // do not affect it, but the interval lists themselves are the same objects.
        this.intervalsByDays.putAll(intervalsByDays);
    }

    @Nullable
    public T getValue() {
        return value;
    }

    @NotNull
    public Map<WeekDays, List<LocalTimeInterval>> getIntervalsByDays() {
        return intervalsByDays;
    }
}
