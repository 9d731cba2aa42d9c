/*
 * Maps classes to lists of values. A lookup returns the values of the class, its superclasses and
 * all their interfaces, with the class chain first. add writes under the instance lock and clears
 * the per-class result cache. getAll serves results from the ConcurrentHashMap cache; on a miss it
 * computes the list under the lock and caches it.
 */
package resto.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Значения, привязанные к классам; поиск по классу возвращает значения самого класса и всех его
 * суперклассов и интерфейсов (сначала более конкретные).
 */
public class ClassMultiMap<V> {

    private final Map<Class<?>, List<V>> values = new HashMap<>();
    private final Map<Class<?>, List<V>> cache = new ConcurrentHashMap<>();

    @NotNull
    public static <V> ClassMultiMap<V> newInstance() {
        return new ClassMultiMap<>();
    }

    public synchronized void add(@NotNull Class<?> cls, V value) {
        values.computeIfAbsent(cls, c -> new ArrayList<>()).add(value);
        // The whole cache is cleared because a new value for one type can change the cached
        // results of any subclass or implementor.
        cache.clear();
    }

    /**
     * Значения, привязанные к классу, его суперклассам и интерфейсам.
     */
    @NotNull
    public Collection<V> getAll(@NotNull Class<?> cls) {
        List<V> result = cache.get(cls);
        if (result == null) {
            result = collect(cls);
            cache.put(cls, result);
        }
        return result;
    }

    /**
     * Первое значение из {@link #getAll} или {@code null}.
     */
    @Nullable
    public V getFirst(@NotNull Class<?> cls) {
        final Collection<V> all = getAll(cls);
        return all.isEmpty() ? null : all.iterator().next();
    }

    private synchronized List<V> collect(Class<?> cls) {
        final Set<Class<?>> types = new LinkedHashSet<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            types.add(c);
        }
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            addInterfaces(c, types);
        }
        final List<V> result = new ArrayList<>();
        for (Class<?> type : types) {
            final List<V> list = values.get(type);
            if (list != null) {
                result.addAll(list);
            }
        }
        // The cached list is unmodifiable, so callers cannot alter the shared cached results.
        return Collections.unmodifiableList(result);
    }

    private static void addInterfaces(Class<?> cls, Set<Class<?>> types) {
        for (Class<?> i : cls.getInterfaces()) {
            // Recursion happens only for newly added interfaces, which stops repeats, for example
            // an interface reached through two superclasses.
            if (types.add(i)) {
                addInterfaces(i, types);
            }
        }
    }
}
