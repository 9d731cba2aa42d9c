package resto.utils.collect;

import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.function.BinaryOperator;

import org.jetbrains.annotations.NotNull;

/**
 * Утилиты для отображений.
 * <p> Отображение-шкала (NavigableMap) хранит значение, действующее от ключа до следующего ключа.
 */
public final class MapsUtil {

    private MapsUtil() {
    }

    /**
     * Слить source в target: совпадающие ключи объединяются функцией merge.
     *
     * @return target
     */
    @NotNull
    public static <K, V> Map<K, V> mergeAll(@NotNull Map<K, V> target, @NotNull Map<K, V> source,
                                            @NotNull BinaryOperator<V> merge) {
        // Map.merge removes the key when merge returns null, and throws on a null value in source.
        source.forEach((key, value) -> target.merge(key, value, merge));
        return target;
    }

    /**
     * Заменить значение шкалы на полуинтервале [from, to) на value; после to действует прежнее значение.
     */
    public static <K extends Comparable<? super K>, V> void replaceOver(@NotNull NavigableMap<K, V> timeline,
                                                                         @NotNull K from, @NotNull K to, V value) {
        // An empty or reversed interval changes nothing.
        if (from.compareTo(to) >= 0) {
            return;
        }
        // Pin the value in effect at to before clearing, so it continues after to. Example: {0:A,
        // 10:B} with replaceOver(5, 12, C) gives {0:A, 5:C, 12:B}. If no key is at or below to,
        // nothing is pinned and value stays in effect past to.
        final Map.Entry<K, V> atTo = timeline.floorEntry(to);
        if (atTo != null && !timeline.containsKey(to)) {
            timeline.put(to, atTo.getValue());
        }
        timeline.subMap(from, true, to, false).clear();
        timeline.put(from, value);
    }

    /**
     * Добавить element в множества шкалы на полуинтервале [from, to); вне шкалы - пустое множество.
     */
    public static <K extends Comparable<? super K>, E> void append(@NotNull NavigableMap<K, Set<E>> timeline,
                                                                    @NotNull K from, @NotNull K to, E element) {
        if (from.compareTo(to) >= 0) {
            return;
        }
        // Both ends get their own boundary keys, so only sets inside [from, to) change. Example:
        // an empty timeline with append(1, 3, x) gives {1:{x}, 3:{}}.
        split(timeline, to);
        split(timeline, from);
        for (Set<E> set : timeline.subMap(from, true, to, false).values()) {
            set.add(element);
        }
    }

    /** Добавить ключ key со значением-копией множества, действующего в key. */
    private static <K, E> void split(@NotNull NavigableMap<K, Set<E>> timeline, @NotNull K key) {
        if (!timeline.containsKey(key)) {
            final Map.Entry<K, Set<E>> floor = timeline.floorEntry(key);
            // The set is copied, not shared, so adding to one interval does not leak into the
            // neighbouring one.
            timeline.put(key, floor == null ? new HashSet<>() : new HashSet<>(floor.getValue()));
        }
    }
}
