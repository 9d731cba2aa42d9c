package resto.utils.time;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Сменный график: цикл дней, в каждом - интервалы, в которые действует значение value.
 *
 * @param <T> тип значения
 */
@DataClassEntityField
public class ShiftScheduleInfo<T> {

    @Nullable
    private final T value;
    @NotNull
    private final List<List<LocalTimeInterval>> days = new ArrayList<>();

    @ConstructorWithoutArgs
    protected ShiftScheduleInfo() {
        value = null;
    }

    public ShiftScheduleInfo(@Nullable T value, @NotNull List<? extends List<LocalTimeInterval>> days) {
        this.value = value;
        // Only the outer list is copied. Inner interval lists are shared with the caller.
        this.days.addAll(days);
    }

    @Nullable
    public T getValue() {
        return value;
    }

    /** @return дни цикла по порядку, для каждого - интервалы времени */
    @NotNull
    public List<List<LocalTimeInterval>> getDays() {
        // This is the live list, so changes made by callers alter this schedule.
        return days;
    }

    @Override
    public String toString() {
        return "ShiftScheduleInfo{value=" + value + ", days=" + days + "}";
    }
}
