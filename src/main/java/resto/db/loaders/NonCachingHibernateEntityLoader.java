package resto.db.loaders;

import resto.db.CachedEntity;

/**
 * Загрузчик сущностей, которые не держатся в памяти: они читаются из БД при обращении.
 */
public class NonCachingHibernateEntityLoader<T extends CachedEntity> extends PersistedEntityLoader<T> {

    /**
     * With this false, the inherited isCachedInMemory also returns false for every entity.
     */
    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isPreloadRequired() {
        return true;
    }
}
