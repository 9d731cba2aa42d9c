package resto.back.timetable;

import com.google.common.base.Function;

/**
 * Определяет временной интервал, привязанный к ключу
 */
public interface KeyedTimeTableItem<Key> extends TimeTableItem {

    /**
     * Возвращает идентификатор привязанного объекта
     *
     * @return идентификатор привязанного объекта
     */
    Key getKey();

    /**
     * Maps an item to its key, typed as Object so one function serves every key type.
     */
    static final Function<KeyedTimeTableItem<?>, Object> FUNCTION_KEY = new Function<KeyedTimeTableItem<?>, Object>() {
        @Override
        public Object apply(KeyedTimeTableItem<?> input) {
            return input.getKey();
        }
    };
}
