package resto.utils;

/**
 * Свёртка значений типа T в результат типа R.
 */
public interface Aggregator<T, R> {
    /** Добавляет значение к накопленному результату. */
    R aggregate(R result, T value);

    /** Результат для пустого набора значений. */
    R emptyValue();

    /** Свёртка всех значений, начиная с {@link #emptyValue()}. */
    default R aggregate(Iterable<? extends T> values) {
        // An empty iterable returns emptyValue() unchanged; values are folded in iteration order.
        R result = emptyValue();
        for (T value : values) {
            result = aggregate(result, value);
        }
        return result;
    }
}
