package resto.db.loaders;

import java.util.Collection;
import java.util.Date;

import org.hibernate.NonUniqueObjectException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.UpdatableConversionContext;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.RestrictionUtils;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.log4j.LoggingMultiMap;

/**
 * Загрузчик по умолчанию: сущности читаются через Hibernate целиком и хранятся в памяти
 * менеджера сущностей.
 */
public class PersistedEntityLoader<T extends CachedEntity> implements CachedEntityLoader<T> {

    private Class<T> dataClass;

    public PersistedEntityLoader() {
    }

    @SuppressWarnings("unchecked")
    protected PersistedEntityLoader(Class<?> dataClass) {
        this.dataClass = (Class<T>) dataClass;
    }

    /** Сужает класс загрузчика до корневого класса, для которого он создан. */
    @SuppressWarnings("unchecked")
    void initDataClass(Class<?> rootClass) {
        if (dataClass == null || dataClass.isAssignableFrom(rootClass)) {
            dataClass = (Class<T>) rootClass;
        }
    }

    @Override
    public Class<T> getDataClass() {
        return dataClass;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isPreloadRequired() {
        return false;
    }

    @Override
    public boolean isCachedInMemory(T entity) {
        return isCacheable();
    }

    @Override
    public boolean isInInterval(T entity, IntervalCriteria<Date> period) {
        return true;
    }

    /** Условие отбора сущностей периода при загрузке. */
    @NotNull
    protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
        return RestrictionUtils.TRUE_CRITERION;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<T> loadAll(@Nullable DateInterval dateInterval, @Nullable UpdatableConversionContext context) {
        final Collection<T> result = HibernateSession.get().createCriteria(dataClass)
                .add(createFilterCriterion(dateInterval))
                .list();
        WithAfterLoad.afterLoad(result);
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <S extends T> Collection<S> findAll(Class<S> cls, Criterion criterion, String rootAlias,
                                              @Nullable UpdatableConversionContext context) {
        final Collection<S> result = HibernateSession.get().createCriteria(cls, rootAlias).add(criterion).list();
        WithAfterLoad.afterLoad(result);
        return result;
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <S extends T> S load(Class<S> cls, Guid id, @Nullable UpdatableConversionContext context) {
        final S result = (S) HibernateSession.get().get(cls, id);
        if (result instanceof WithAfterLoad) {
            ((WithAfterLoad) result).afterLoad();
        }
        return result;
    }

    @Override
    @Nullable
    public <S extends T> S get(Class<S> cls, Guid id) {
        return load(cls, id, null);
    }

    @Override
    public void save(@NotNull CachedEntity entity) {
        HibernateSession.get().save(entity);
    }

    @Override
    public void update(@NotNull T entity) {
        HibernateSession.get().update(entity);
    }

    /** Обновляет сущность; если в сессии уже есть другой её экземпляр - сливает с ним. */
    @Override
    @SuppressWarnings("unchecked")
    public <S extends T> S updateOrMerge(@NotNull S entity) {
        final Session session = HibernateSession.get();
        try {
            session.saveOrUpdate(entity);
            return entity;
        } catch (NonUniqueObjectException e) {
            return (S) session.merge(entity);
        }
    }

    @Override
    public void delete(@NotNull T entity) {
        HibernateSession.get().delete(entity);
    }

    @Override
    @NotNull
    public RevisionIncrementMode getRevisionIncrementMode(@NotNull T entity, @Nullable ByValue<T> backup,
                                                          @NotNull LoggingMultiMap<String, CachedEntity> revisionKeepOld,
                                                          @NotNull LoggingMultiMap<String, CachedEntity> revisionResetToZero) {
        return RevisionIncrementMode.NEED_UPDATE;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + (dataClass == null ? null : dataClass.getSimpleName()) + ']';
    }
}
