/*
 * Keeps two insertion-ordered maps from an index description to a DDL statement: removed indexes
 * map to their create statement, created ones to their drop statement. Callers fill the maps
 * directly through the getters, add merges another record into this one, and clear empties both
 * maps.
 */
package resto.db.upgrade.helpers;

import java.util.LinkedHashMap;
import java.util.Map;

import resto.db.upgrade.IndexDescription;

/**
 * Индексы, изменённые ускоренным обновлением: удалённые - с оператором их создания,
 * созданные - с оператором их удаления.
 */
public class AffectedIndexes {

    private final Map<IndexDescription, String> removedIndexes;
    private final Map<IndexDescription, String> createdIndexes;

    public AffectedIndexes() {
        this(new LinkedHashMap<>(), new LinkedHashMap<>());
    }

    public AffectedIndexes(Map<IndexDescription, String> removedIndexes, Map<IndexDescription, String> createdIndexes) {
        // Copies the argument maps, so later changes to them do not reach this object.
        this.removedIndexes = new LinkedHashMap<>(removedIndexes);
        this.createdIndexes = new LinkedHashMap<>(createdIndexes);
    }

    public Map<IndexDescription, String> getRemovedIndexes() {
        return removedIndexes;
    }

    public Map<IndexDescription, String> getCreatedIndexes() {
        return createdIndexes;
    }

    public boolean isEmpty() {
        return removedIndexes.isEmpty() && createdIndexes.isEmpty();
    }

    public void clear() {
        removedIndexes.clear();
        createdIndexes.clear();
    }

    public void add(AffectedIndexes other) {
        // putAll lets the other record's statement replace ours for an index found in both, while
        // that index keeps its original position.
        removedIndexes.putAll(other.removedIndexes);
        createdIndexes.putAll(other.createdIndexes);
    }

    @Override
    public String toString() {
        // Prints only the index keys, not the DDL statements.
        return "removed: " + removedIndexes.keySet() + ", created: " + createdIndexes.keySet();
    }
}
