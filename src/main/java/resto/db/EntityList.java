/*
 * Stores entities in a LinkedHashMap keyed by id. Lookups by id are direct, and iteration follows
 * the order in which each id first appeared. Adding an entity whose id is already present replaces
 * the stored instance but keeps its original position.
 */
package resto.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Список сущностей с доступом по идентификатору; порядок добавления сохраняется.
 */
@DataClass
public class EntityList<T extends Entity> implements Serializable, Iterable<T> {

    private final Map<Guid, T> items = new LinkedHashMap<>();

    public void add(@NotNull T item) {
        items.put(item.getId(), item);
    }

    public void addAll(@NotNull Collection<? extends T> entities) {
        for (T item : entities) {
            add(item);
        }
    }

    /**
     * Removal goes by id, so any instance with the same id removes the stored one. Null is
     * ignored.
     */
    public void remove(@Nullable T item) {
        if (item != null) {
            items.remove(item.getId());
        }
    }

    @Nullable
    public T get(@NotNull Guid id) {
        return items.get(id);
    }

    public boolean contains(@NotNull Guid id) {
        return items.containsKey(id);
    }

    public int size() {
        return items.size();
    }

    /** Копия списка элементов в порядке добавления. */
    @NotNull
    public List<T> all() {
        // Returns a new list, so callers can change it without touching this one.
        return new ArrayList<>(items.values());
    }

    @NotNull
    @Override
    public Iterator<T> iterator() {
        // The iterator runs directly over the map. Its remove deletes entries, and adding during
        // iteration makes it fail fast.
        return items.values().iterator();
    }
}
