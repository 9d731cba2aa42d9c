/*
 * Gives upgrade scripts entity access directly through the entity loaders and the Hibernate
 * session. Each write stamps the entity with the global revision plus one, passes it to the loader
 * for its class, and flushes immediately. Reads also go through the loaders: getSingleton relies
 * on loadSingleton, and get(T) forwards to get(Class, Guid).
 */
package resto.db.upgrade;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.UpdatableConversionContext;
import resto.db.hibernate.HibernateSession;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.revisions.RevisionDao;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;

/**
 * Реализация {@link UpgradedEntityDao} через aem.
 */
@Deprecated
public class AemUpgradedEntityDao implements UpgradedEntityDao {
    
    private final RevisionDao revisionDao;

    public AemUpgradedEntityDao(RevisionDao revisionDao) {
        this.revisionDao = revisionDao;
    }

    /**
     * Example: with a global revision of 40, every entity written here gets 41. The global
     * revision is not advanced in this class, so successive writes share the same revision.
     */
    protected int getRevision() {
        return revisionDao.getGlobalRevision() + 1;
    }

    @Override
    public void save(PersistedEntity persistedEntity) {
        persistedEntity.setRevision(getRevision());
        AllEntityLoaders.getEntityLoader(persistedEntity.getClass()).save(persistedEntity);
        // Flushing after every single write sends each change to the database before the next
        // call.
        HibernateSession.flush();
    }

    @Override
    public void update(PersistedEntity cachedEntity) {
        cachedEntity.setRevision(getRevision());
        AllEntityLoaders.getEntityLoader(cachedEntity.getClass()).updateOrMerge(cachedEntity);
        HibernateSession.flush();
    }

    @Override
    public void delete(PersistedEntity cachedEntity) {
        cachedEntity.setRevision(getRevision());
        AllEntityLoaders.getEntityLoader(cachedEntity.getClass()).delete(cachedEntity);
        HibernateSession.flush();
    }

    @Override 
    @NotNull
    public <T extends PersistedEntity> T unsave(T entity) {
        // Only entities the EntityManager contains are deleted; any other entity is returned
        // unchanged.
        if (RestoServiceLocator.get(EntityManager.class).contains(entity)) {
            entity.delete();
        }
        return entity;
    } 

    @Override
    public <T extends PersistedEntity> Collection<T> getAll(Class<T> cls) {
        CachedEntityLoader<?> loader = AllEntityLoaders.getEntityLoader(cls);
        // The loader is called with a null first argument and a fresh conversion context, and its
        // result is then narrowed to instances of cls.
        Collection<? extends CachedEntity> entities = loader.loadAll(
                null,
                UpdatableConversionContext.newInstance(
                        RestoServiceLocator.get(EntityManager.class)));
        return CollectionsUtil.filterElementsOfType(cls, entities);
    }

    /**
     * In strict mode, both zero matches and more than one match throw. Otherwise the method
     * returns null when nothing matches and the first element when there are several.
     */
    @Nullable public <T extends PersistedEntity> T loadSingleton(Class<T> cls, boolean strict) {
        Collection<T> collection = getAll(cls);
        if (collection.isEmpty()) {
            if (strict) {
                throw Exceptions.illegalState("Singleton not found: %s", cls);
            }
            return null;
        } else {
            if (strict && collection.size() > 1) {
                throw Exceptions.illegalState(
                        "Too many singletons of class %s: %s", cls, collection);
            }
            return collection.iterator().next();
        }
    }

    /** Получить единственный элемент данного класса. */
    @Override
    public <T extends PersistedEntity> T getSingleton(Class<T> cls) {
        return loadSingleton(cls, true);
    }

    @Override
    @Nullable
    public <T extends PersistedEntity> T get(Class<T> cls, Guid id) {
        CachedEntityLoader<? super T> loader = AllEntityLoaders.getEntityLoader(cls);
        return loader.load(cls, id, null);
    }

    @Override
    @Nullable
    public <T extends PersistedEntity> T get(T object) {
        if (object == null) {
            return null;
        }
        // The entity's runtime class is used for the lookup, which can be a subclass of T's
        // declared bound.
        Class<T> cls = (Class<T>) object.getClass();
        return get(cls, object.getId());
    }
}
