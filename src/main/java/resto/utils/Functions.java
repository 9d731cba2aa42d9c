/*
 * Provides collection helpers built on Guava Function and Predicate and on Aggregator. They cover
 * filtering, first match, composition, comparators by key, decimal sums, min and max, and
 * grouping. An Aggregator is a fold with an emptyValue seed and a two-argument step.
 * transformToMap and aggregateValues seed each new key with emptyValue and then fold every item
 * into it. The min, max and first-element aggregators use null both as the empty value and as the
 * "nothing yet" marker. Maps returned are new HashMaps, so input order is not kept.
 */
package resto.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Функции над коллекциями: фильтрация, свёртки, преобразования ключей.
 */
public final class Functions {
    /** Сумма чисел. */
    public static final Aggregator<BigDecimal, BigDecimal> SUM = Aggregators.SUM_BIG_DECIMAL;

    private Functions() {
    }

    /** Элементы, удовлетворяющие предикату, в исходном порядке. */
    @NotNull
    public static <T> List<T> filter(@NotNull Iterable<? extends T> items, @NotNull Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /** Первый элемент, удовлетворяющий предикату, или null. */
    @Nullable
    public static <T> T chooseFirst(@NotNull Iterable<? extends T> items, @NotNull Predicate<? super T> predicate) {
        for (T item : items) {
            if (predicate.apply(item)) {
                return item;
            }
        }
        return null;
    }

    @NotNull
    public static <A, B, C> Function<A, C> composition(@NotNull Function<A, ? extends B> first, @NotNull Function<B, C> second) {
        // first's result goes unchanged to second, and neither function is called until the
        // composite is applied.
        return a -> second.apply(first.apply(a));
    }

    /** Сравнение по ключу, который даёт функция. */
    @NotNull
    public static <T, K extends Comparable<? super K>> Comparator<T> transformComparator(@NotNull Function<? super T, K> function) {
        // Calls the function once for each side of every comparison; the key from the left-hand
        // object must not be null, since compareTo is called on it.
        return (o1, o2) -> function.apply(o1).compareTo(function.apply(o2));
    }

    /** Сумма чисел; null считается нулём. */
    @NotNull
    public static BigDecimal sum(@NotNull Iterable<BigDecimal> values) {
        // Passes identity as the extracting function, so each value is handed as is to
        // DecimalUtils.sum.
        return DecimalUtils.sum(values, value -> value);
    }

    @NotNull
    public static <T> BigDecimal sum(@NotNull Iterable<? extends T> items, @NotNull Function<? super T, BigDecimal> function) {
        return DecimalUtils.sum(items, function);
    }

    @NotNull
    public static <T> BigDecimal sum(@NotNull Iterator<? extends T> items, @NotNull Function<? super T, BigDecimal> function) {
        // Wraps the iterator as an Iterable whose iterator() always returns that same iterator, so
        // it can be traversed only once and the sum consumes it.
        return DecimalUtils.sum(() -> items, function);
    }

    @NotNull
    public static <T extends Comparable<? super T>> T min(@NotNull Collection<? extends T> items) {
        // Guava's natural-order min throws on an empty collection and on null elements.
        return Ordering.<T>natural().min(items);
    }

    public static <T, R> R aggregate(@NotNull Iterable<? extends T> items, @NotNull Aggregator<T, R> aggregator) {
        return aggregator.aggregate(items);
    }

    /** Наименьшее из значений без учёта null; для пустого набора - null. */
    @NotNull
    public static <T extends Comparable<? super T>> Aggregator<T, T> minAggregator() {
        return new Aggregator<T, T>() {
            @Override
            public T aggregate(T result, T value) {
                // && binds tighter than ||, so a value replaces the result when the result is
                // still null or when the value is non-null and smaller. Over 5, null, 3 the step
                // goes null to 5, keeps 5, then takes 3. On equal values the earlier one is kept.
                return result == null || value != null && value.compareTo(result) < 0 ? value : result;
            }

            @Override
            public T emptyValue() {
                return null;
            }
        };
    }

    /** Наибольшее из значений без учёта null; для пустого набора - null. */
    @NotNull
    public static <T extends Comparable<? super T>> Aggregator<T, T> maxAggregator() {
        return new Aggregator<T, T>() {
            @Override
            public T aggregate(T result, T value) {
                // Mirror of the min step with a greater-than test: over 5, null, 7 it ends at 7,
                // and ties keep the earlier value.
                return result == null || value != null && value.compareTo(result) > 0 ? value : result;
            }

            @Override
            public T emptyValue() {
                return null;
            }
        };
    }

    /** Первое непустое значение. */
    @NotNull
    public static <T> Aggregator<T, T> firstElementAggregator() {
        return new Aggregator<T, T>() {
            @Override
            public T aggregate(T result, T value) {
                // Once a non-null value is held it never changes, so later values are ignored and
                // nulls before it are passed over.
                return result == null ? value : result;
            }

            @Override
            public T emptyValue() {
                return null;
            }
        };
    }

    /** Карта: ключ по функции, значение - свёртка элементов с этим ключом. */
    @NotNull
    public static <T, K, V> Map<K, V> transformToMap(@NotNull Iterable<? extends T> items, @NotNull Function<? super T, K> keyFunction,
                                                     @NotNull Aggregator<? super T, V> aggregator) {
        Map<K, V> result = new HashMap<>();
        for (T item : items) {
            K key = keyFunction.apply(item);
            // containsKey is used rather than a null check on get, so a key whose folded value is
            // null is not reseeded. With seed 0 and a step that adds 1, keys a, b, a give {a=2,
            // b=1}.
            result.put(key, aggregator.aggregate(result.containsKey(key) ? result.get(key) : aggregator.emptyValue(), item));
        }
        return result;
    }

    /** Объединение карт: значения с одинаковым ключом сворачиваются. */
    @SafeVarargs
    @NotNull
    public static <K, V> Map<K, V> aggregateValues(@NotNull Aggregator<V, V> aggregator, @NotNull Map<K, V>... maps) {
        Map<K, V> result = new HashMap<>();
        for (Map<K, V> map : maps) {
            for (Map.Entry<K, V> entry : map.entrySet()) {
                K key = entry.getKey();
                // Folds values in the order the maps are given, then in each map's entry order;
                // with an adding aggregator, {a=1} and {a=2, b=3} give {a=3, b=3}.
                result.put(key, aggregator.aggregate(result.containsKey(key) ? result.get(key) : aggregator.emptyValue(), entry.getValue()));
            }
        }
        return result;
    }

    /** Карта с ключами, преобразованными функцией; при совпадении ключей остаётся последнее значение. */
    @NotNull
    public static <K, K2, V> Map<K2, V> transformKeys(@NotNull Map<K, V> map, @NotNull Function<? super K, K2> function) {
        Map<K2, V> result = new HashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // "Last" follows the given map's iteration order, so for an unordered map it is not
            // fixed which value survives.
            result.put(function.apply(entry.getKey()), entry.getValue());
        }
        return result;
    }

    /** Группирует элементы по ключу. */
    @NotNull
    public static <T, K> Multimap<K, T> split(@NotNull Iterable<? extends T> items, @NotNull Function<? super T, K> keyFunction) {
        Multimap<K, T> result = ArrayListMultimap.create();
        for (T item : items) {
            // ArrayListMultimap keeps every item under its key, duplicates included, in encounter
            // order.
            result.put(keyFunction.apply(item), item);
        }
        return result;
    }
}
