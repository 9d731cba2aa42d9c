/*
 * Collects the contents of an export in three collections that keep insertion order: existing
 * entities and missing referenced entities, each keyed by their own id, and deleted entity
 * records. Both constructors accept null or empty input and copy everything into these
 * collections.
 */
package resto.db;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.deleted.DeletedEntityInfo;

/**
 * Выгружаемые сущности: существующие, недостающие сущности, на которые они ссылаются, и удалённые.
 * Сущности хранятся по id в порядке добавления.
 */
public class EntitiesExport<T extends CachedEntity> {

    /**
     * A later entity with the same id replaces the earlier value but keeps its original position.
     */
    private final Map<Guid, T> existingEntities = new LinkedHashMap<>();
    private final Map<Guid, T> missingReferencedEntities = new LinkedHashMap<>();
    /**
     * Duplicate records are dropped according to DeletedEntityInfo's equals and hashCode.
     */
    private final Set<DeletedEntityInfo> deletedEntities = new LinkedHashSet<>();

    public EntitiesExport(@Nullable Collection<? extends T> existingEntities,
                          @Nullable Collection<? extends T> missingReferencedEntities,
                          @Nullable Collection<DeletedEntityInfo> deletedEntities) {
        // A null collection leaves the matching part empty.
        if (existingEntities != null) {
            existingEntities.forEach(e -> this.existingEntities.put(e.getId(), e));
        }
        if (missingReferencedEntities != null) {
            missingReferencedEntities.forEach(e -> this.missingReferencedEntities.put(e.getId(), e));
        }
        if (deletedEntities != null) {
            this.deletedEntities.addAll(deletedEntities);
        }
    }

    public EntitiesExport(@NotNull Map<Guid, ? extends T> existingEntities,
                          @NotNull Map<Guid, ? extends T> missingReferencedEntities,
                          @Nullable Collection<DeletedEntityInfo> deletedEntities) {
        // The map keys are ignored; entities are keyed again by getId().
        this(existingEntities.values(), missingReferencedEntities.values(), deletedEntities);
    }

    @NotNull
    public Map<Guid, T> getExistingEntities() {
        // Returns the live map, so changes by the caller alter this export and size().
        return existingEntities;
    }

    @NotNull
    public Map<Guid, T> getMissingReferencedEntities() {
        return missingReferencedEntities;
    }

    @NotNull
    public Set<DeletedEntityInfo> getDeletedEntities() {
        return deletedEntities;
    }

    /** Число всех выгружаемых сущностей и удалений. */
    public int size() {
        // Each part is counted separately, so an id present in both maps counts twice.
        return existingEntities.size() + missingReferencedEntities.size() + deletedEntities.size();
    }

    @Override
    public String toString() {
        return "EntitiesExport{existing=" + existingEntities.size() + ", referenced=" + missingReferencedEntities.size()
                + ", deleted=" + deletedEntities.size() + "}";
    }
}
