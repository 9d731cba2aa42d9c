/*
 * Value object linking a missing entity, the entity that refers to it, and the path of that
 * reference. IncorrectReferenceException collects these and derives the distinct missing entities
 * from them.
 */
package resto;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;

/**
 * Ссылка на отсутствующую сущность: на кого ссылаются, кто ссылается и по какому пути.
 */
public class MissingReference {

    @NotNull
    private final CachedEntityInfo referenced;
    @NotNull
    private final CachedEntityInfo referencing;
    @NotNull
    private final String path;

    public MissingReference(@NotNull CachedEntityInfo referenced, @NotNull CachedEntityInfo referencing, @NotNull String path) {
        this.referenced = referenced;
        this.referencing = referencing;
        this.path = path;
    }

    public MissingReference(@NotNull CachedEntity referenced, @NotNull CachedEntity referencing, @NotNull String path) {
        // Converts both entities to CachedEntityInfo right away, so the record keeps only class
        // name, id and display text, not the entities.
        this(new CachedEntityInfo(referenced), new CachedEntityInfo(referencing), path);
    }

    @NotNull
    public CachedEntityInfo getReferenced() {
        return referenced;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MissingReference that = (MissingReference) o;
        // All three parts count. The same missing entity reached from two entities, or by two
        // paths, gives distinct records that stay separate in a set.
        return referenced.equals(that.referenced) && referencing.equals(that.referencing) && path.equals(that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(referenced, referencing, path);
    }

    @Override
    public String toString() {
        // Example: Product[<id>] 'Soup' referenced by Order[<id>] 'No 5' via 'items'.
        return String.format("%s referenced by %s via '%s'", referenced, referencing, path);
    }
}
