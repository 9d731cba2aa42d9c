package resto.utils.log4j;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Значения по ключам для отладочных логов; {@link #put} возвращает число значений по ключу,
 * чтобы ограничивать вывод первыми N на ключ.
 */
public class LoggingMultiMap<K, V> {
    /**
     * Keys keep their insertion order for output.
     */
    private final Map<K, List<V>> map = new LinkedHashMap<>();

    /**
     * Добавляет значение.
     *
     * @return число значений по ключу с учётом добавленного
     */
    public int put(K key, V value) {
        List<V> values = map.computeIfAbsent(key, k -> new ArrayList<>());
        values.add(value);
        // The third value for a key returns 3, so a caller can log only while the result is at
        // most N.
        return values.size();
    }

    @NotNull
    public Map<K, List<V>> getMap() {
        // Only the outer map is read-only; the value lists are the live ones.
        return Collections.unmodifiableMap(map);
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
