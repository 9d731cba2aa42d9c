/*
 * Declares the entity persistence operations that OldUpgradeScript obtains through getEntityDao:
 * save, update, delete and unsave, plus lookups of all instances, a singleton, or one entity by id
 * or by an existing entity.
 */
package resto.db.upgrade;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.PersistedEntity;

/**
 * @deprecated Used only by {@link OldUpgradeScript}.
 */
@Deprecated
public interface UpgradedEntityDao {

    void save(PersistedEntity entity);

    void update(PersistedEntity entity);

    void delete(PersistedEntity entity);

    @NotNull
    <T extends PersistedEntity> T unsave(T entity);

    <T extends PersistedEntity> Collection<T> getAll(Class<T> entityClass);

    /**
     * Callers must handle null from this lookup and from both get overloads below.
     */
    @Nullable
    <T extends PersistedEntity> T getSingleton(Class<T> entityClass);

    @Nullable
    <T extends PersistedEntity> T get(Class<T> entityClass, Guid id);

    @Nullable
    <T extends PersistedEntity> T get(@Nullable T entity);
}
