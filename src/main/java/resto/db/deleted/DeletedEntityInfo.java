/*
 * Value pair of an entity class and the id of a deleted entity of that class, built directly or
 * from a stored DeletedEntity record. equals and hashCode use both fields, so instances can serve
 * as set or map keys and repeated reports of the same deletion collapse into one.
 */
package resto.db.deleted;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.metadata.ClassResolver;

/**
 * Удалённая сущность в данных распределения: класс и идентификатор.
 */
public class DeletedEntityInfo {

    @NotNull
    private final Class<? extends CachedEntity> entityType;
    @NotNull
    private final Guid deletedEntityId;

    public DeletedEntityInfo(@NotNull Class<? extends CachedEntity> entityType, @NotNull Guid deletedEntityId) {
        this.entityType = entityType;
        this.deletedEntityId = deletedEntityId;
    }

    @NotNull
    public static DeletedEntityInfo fromDeletedEntity(@NotNull DeletedEntity deletedEntity) {
        // The stored name is resolved through ClassResolver. asSubclass throws ClassCastException
        // if the name resolves to a class outside CachedEntity.
        Class<? extends CachedEntity> cls = RestoServiceLocator.get(ClassResolver.class)
                .forName(deletedEntity.getEntityType()).asSubclass(CachedEntity.class);
        return new DeletedEntityInfo(cls, deletedEntity.getDeletedEntityId());
    }

    @NotNull
    public Class<? extends CachedEntity> getEntityType() {
        return entityType;
    }

    @NotNull
    public Guid getDeletedEntityId() {
        return deletedEntityId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeletedEntityInfo)) {
            return false;
        }
        DeletedEntityInfo that = (DeletedEntityInfo) o;
        // Both fields are @NotNull, so there are no null checks. The same id under two different
        // classes gives two unequal values.
        return entityType.equals(that.entityType) && deletedEntityId.equals(that.deletedEntityId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityType, deletedEntityId);
    }

    @Override
    public String toString() {
        // Uses the simple class name, for example "Product(<id>)".
        return entityType.getSimpleName() + "(" + deletedEntityId + ")";
    }
}
