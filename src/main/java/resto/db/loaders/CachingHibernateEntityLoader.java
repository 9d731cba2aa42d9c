package resto.db.loaders;

import resto.db.CachedEntity;

/**
 * Загрузчик сущностей, которые хранятся в памяти, но перед импортом читаются из БД, чтобы
 * сохранение слило их с уже записанными строками.
 */
public class CachingHibernateEntityLoader<T extends CachedEntity> extends PersistedEntityLoader<T> {

    /**
     * Overrides the base loader, which skips reading saved rows before import.
     */
    @Override
    public boolean isPreloadRequired() {
        return true;
    }
}
