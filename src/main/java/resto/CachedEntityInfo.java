/*
 * Bundles an entity's class simple name, id and display name so the entity itself need not be
 * carried. Two instances are equal when class name and id match, whatever the display name.
 */
package resto;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Сведения о сущности (класс, id, название) для передачи без самой сущности, например в запросе репликации.
 */
@DataClass
public class CachedEntityInfo {

    /** Простое имя класса сущности. */
    @NotNull
    private final String className;
    @NotNull
    private final Guid entityId;
    @NotNull
    private final String name;

    /**
     * Sets all three fields to null, so getters on an instance made this way return null despite
     * their annotations.
     */
    @ConstructorWithoutArgs
    protected CachedEntityInfo() {
        this.className = null;
        this.entityId = null;
        this.name = null;
    }

    public CachedEntityInfo(@NotNull String className, @NotNull Guid entityId, @NotNull String name) {
        this.className = className;
        this.entityId = entityId;
        this.name = name;
    }

    public CachedEntityInfo(@NotNull CachedEntity entity) {
        // The display name is the entity's String.valueOf text. The class name drops the package,
        // so same-named classes from different packages count as one class here.
        this(entity.getClass().getSimpleName(), entity.getId(), String.valueOf(entity));
    }

    @NotNull
    public String getClassName() {
        return className;
    }

    @NotNull
    public Guid getEntityId() {
        return entityId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CachedEntityInfo that = (CachedEntityInfo) o;
        // The name is left out, so an entity whose text changed still matches an earlier info with
        // the same class name and id. hashCode uses the same two fields to stay consistent.
        return className.equals(that.className) && entityId.equals(that.entityId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, entityId);
    }

    @Override
    public String toString() {
        // Produces text like Product[<id>] 'Soup', with the id in its own toString form.
        return String.format("%s[%s] '%s'", className, entityId, name);
    }
}
