package resto.db.loaders;

import java.util.Collection;
import java.util.Date;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.UpdatableConversionContext;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.log4j.LoggingMultiMap;

/**
 * Загрузчик сущностей класса (и его наследников) из БД для менеджера сущностей; задаётся
 * в {@link resto.db.RootCachedEntity#loader()}.
 */
public interface CachedEntityLoader<T extends CachedEntity> {

    /** Корневой класс сущностей загрузчика. */
    Class<T> getDataClass();

    /** Сущности хранятся в памяти менеджера сущностей. */
    boolean isCacheable();

    /** Перед импортом сущности нужно прочитать из БД её сохранённую версию. */
    boolean isPreloadRequired();

    /** Сущность должна храниться в памяти. */
    boolean isCachedInMemory(T entity);

    /** Сущность относится к заданному периоду. */
    boolean isInInterval(T entity, IntervalCriteria<Date> period);

    /** Все сущности периода (null - без ограничения по дате). */
    Collection<T> loadAll(@Nullable DateInterval dateInterval, @Nullable UpdatableConversionContext context);

    <S extends T> Collection<S> findAll(Class<S> cls, Criterion criterion, String rootAlias, @Nullable UpdatableConversionContext context);

    /** Сущность по id или null. */
    @Nullable
    <S extends T> S load(Class<S> cls, Guid id, @Nullable UpdatableConversionContext context);

    /**
     * Returns null when no entity with this id exists. Unlike load, it passes no conversion
     * context.
     */
    @Nullable
    <S extends T> S get(Class<S> cls, Guid id);

    /**
     * Stores a new entity. The parameter is any CachedEntity, not only T.
     */
    void save(@NotNull CachedEntity entity);

    /**
     * Writes the changes of an entity that is already stored.
     */
    void update(@NotNull T entity);

    <S extends T> S updateOrMerge(@NotNull S entity);

    /**
     * Removes the stored entity.
     */
    void delete(@NotNull T entity);

    /**
     * Как менять ревизию сохраняемой сущности; backup - её прежнее значение (null для новой).
     * Сущности, которым ревизия не меняется, записываются в revisionKeepOld/revisionResetToZero.
     */
    @NotNull
    RevisionIncrementMode getRevisionIncrementMode(@NotNull T entity, @Nullable ByValue<T> backup,
                                                   @NotNull LoggingMultiMap<String, CachedEntity> revisionKeepOld,
                                                   @NotNull LoggingMultiMap<String, CachedEntity> revisionResetToZero);
}
