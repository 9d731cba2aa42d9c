/*
 * Gives upgrade scripts entity access by forwarding each call to the EntityManager given in the
 * constructor. No revision stamping or flushing happens here, so any such handling is left to that
 * manager. get(T) resolves the entity's runtime class and forwards to get(Class, Guid).
 */
package resto.db.upgrade;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;

/**
 * Реализация {@link UpgradedEntityDao} через {@link EntityManager}
 *
 */
@Deprecated
public class DbUpgradedEntityDao<T extends PersistedEntity> implements UpgradedEntityDao {

    private EntityManager em;

    public DbUpgradedEntityDao(EntityManager em) {
        this.em = em;
    }

    @Override
    public void save(PersistedEntity persistedEntity) {
        em.save(persistedEntity);
    }

    @Override
    public void update(PersistedEntity persistedEntity) {
        em.update(persistedEntity);
    }

    @Override
    public void delete(PersistedEntity persistedEntity) {
        em.delete(persistedEntity);
    }

    @Override
    @NotNull
    public <T extends PersistedEntity> T unsave(T entity) {
        // Only entities the manager contains are deleted; any other entity is returned as passed.
        if (em.contains(entity)) {
            entity.delete();
        }
        return entity;
    }

    @Override
    public <T extends PersistedEntity> Collection<T> getAll(Class<T> cls) {
        return em.getAll(cls);
    }

    @Override
    /** Получить единственный элемент данного класса. */
    public <T extends PersistedEntity> T getSingleton(Class<T> cls) {
        return em.getSingleton(cls);
    }

    @Override
    @Nullable
    public <T extends PersistedEntity> T get(Class<T> cls, Guid id) {
        return em.get(cls, id);
    }

    @Override
    @Nullable
    public <T extends PersistedEntity> T get(T object) {
        // A null argument yields null. Otherwise the lookup uses the object's runtime class and
        // its id.
        if (object == null) {
            return null;
        } else {
            Class<T> cls = (Class<T>) object.getClass();
            return get(cls, object.getId());
        }
    }
}
