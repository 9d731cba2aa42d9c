/*
 * Loads, saves and deletes entities of one root class through the current Hibernate session,
 * choosing per class between two storages. Classes with javax.persistence.Entity on themselves or
 * an ancestor go through Hibernate Criteria and session calls; all others live as XML in
 * EntityRecord rows, found by type name and deserialized with XMLConverter. Each load path runs
 * the WithAfterLoad hooks on what it returns. Subclasses change behaviour by overriding
 * isCacheable, isPreloadRequired and createFilterCriterion, and AllEntityLoaders calls
 * initDataClass once after creating an instance.
 */
package resto.db.loaders;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;

import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntityManager;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.RestrictionUtils;
import resto.db.metadata.ClassesRegistry;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.log4j.LoggingMultiMap;

/**
 * Загрузчик по умолчанию: сущности читаются целиком и хранятся в памяти менеджера сущностей.
 * Классы, отображённые в Hibernate ({@link javax.persistence.Entity}), читаются и пишутся через Hibernate,
 * остальные {@link PersistedEntity} - строками XML таблицы entity ({@link EntityRecord}).
 */
public class PersistedEntityLoader<T extends CachedEntity> implements CachedEntityLoader<T> {

    /**
     * Null after the public constructor until initDataClass sets it; loadAll relies on it being
     * set.
     */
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
        // Only narrows: an unset class, or one that is a supertype of rootClass, is replaced. E.g.
        // a loader built for CachedEntity and initialised with a root becomes that root; a loader
        // whose class rootClass does not extend keeps its class.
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
        // Follows isCacheable, so a subclass that turns caching off also answers false here for
        // every entity.
        return isCacheable();
    }

    @Override
    public boolean isInInterval(T entity, IntervalCriteria<Date> period) {
        return true;
    }

    /** Условие отбора сущностей периода при загрузке. */
    @NotNull
    protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
        // The default matches every row ("1=1"); subclasses narrow loads to a period here.
        return RestrictionUtils.TRUE_CRITERION;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<T> loadAll(@Nullable DateInterval dateInterval, @Nullable UpdatableConversionContext context) {
        // XML storage ignores dateInterval: every record of the class and its subclasses is read.
        if (isStoredAsXml(dataClass)) {
            return loadXml(dataClass, null, context);
        }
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
        if (isStoredAsXml(cls)) {
            // условие по полям к XML не применить: читаются все сущности класса
            return loadXml(cls, null, context);
        }
        // rootAlias names the root entity so the criterion can refer to aliased properties.
        final Collection<S> result = HibernateSession.get().createCriteria(cls, rootAlias).add(criterion).list();
        WithAfterLoad.afterLoad(result);
        return result;
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <S extends T> S load(Class<S> cls, Guid id, @Nullable UpdatableConversionContext context) {
        if (isStoredAsXml(cls)) {
            // With an id at most one record matches, so the first element or null is returned;
            // afterLoad already ran inside loadXml.
            return loadXml(cls, id, context).stream().findFirst().orElse(null);
        }
        // session.get returns null when no row has this id, and the hook is then skipped.
        final S result = (S) HibernateSession.get().get(cls, id);
        if (result instanceof WithAfterLoad) {
            ((WithAfterLoad) result).afterLoad();
        }
        return result;
    }

    @Override
    @Nullable
    public <S extends T> S get(Class<S> cls, Guid id) {
        // With a null context, loadXml creates its own conversion context from the EntityManager.
        return load(cls, id, null);
    }

    @Override
    public void save(@NotNull CachedEntity entity) {
        // For XML storage save and update are the same: saveXml inserts or overwrites the record.
        if (isStoredAsXml(entity.getClass())) {
            saveXml(entity);
        } else {
            HibernateSession.get().save(entity);
        }
    }

    @Override
    public void update(@NotNull T entity) {
        if (isStoredAsXml(entity.getClass())) {
            saveXml(entity);
        } else {
            HibernateSession.get().update(entity);
        }
    }

    /** Обновляет сущность; если в сессии уже есть другой её экземпляр - сливает с ним. */
    @Override
    @SuppressWarnings("unchecked")
    public <S extends T> S updateOrMerge(@NotNull S entity) {
        final Session session = HibernateSession.get();
        if (isStoredAsXml(entity.getClass())) {
            saveXml(entity);
            return entity;
        }
        try {
            // saveOrUpdate throws NonUniqueObjectException when the session already holds a
            // different instance with this id; merge then copies the state onto that instance and
            // returns it, so callers must use the returned object rather than the argument.
            session.saveOrUpdate(entity);
            return entity;
        } catch (NonUniqueObjectException e) {
            return (S) session.merge(entity);
        }
    }

    @Override
    public void delete(@NotNull T entity) {
        if (isStoredAsXml(entity.getClass())) {
            // Deletes by the entity's id; when no record exists nothing happens.
            final Object record = HibernateSession.get().get(EntityRecord.class, entity.getId());
            if (record != null) {
                HibernateSession.get().delete(record);
            }
        } else {
            HibernateSession.get().delete(entity);
        }
    }

    /** Класс не отображён в Hibernate и хранится XML-строкой таблицы entity. */
    static boolean isStoredAsXml(@NotNull Class<?> cls) {
        // Checks the class and each superclass, so a class whose ancestor carries @Entity counts
        // as mapped. Static and package-private because AllEntityLoaders calls it too.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(javax.persistence.Entity.class)) {
                return false;
            }
        }
        return true;
    }

    /** Сущности класса cls и его наследников из таблицы entity (с id - только эта сущность). */
    @SuppressWarnings("unchecked")
    private static <S> List<S> loadXml(@NotNull Class<S> cls, @Nullable Guid id, @Nullable UpdatableConversionContext context) {
        final ClassesRegistry registry = RestoServiceLocator.get(ClassesRegistry.class);
        // getSubclassesNames(cls) selects records of cls and each subclass in one query.
        final Criteria criteria = HibernateSession.get().createCriteria(EntityRecord.class)
                .add(Restrictions.in("type", registry.getSubclassesNames(cls)));
        if (id != null) {
            criteria.add(EntityRecord.ID.isEqualTo(id));
        }
        // All records of one call are deserialized with the same context.
        final UpdatableConversionContext ctx = context != null ? context
                : UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class));
        final List<S> result = new ArrayList<>();
        for (EntityRecord record : (List<EntityRecord>) criteria.list()) {
            // Each record is deserialized as the class named in its own type column, so a query
            // for a base class returns the concrete subclasses.
            result.add((S) XMLConverter.INSTANCE.deserialize(registry.forName(record.getType()),
                    new InputSource(new StringReader(record.getXml())), ctx.getEntities(), ctx,
                    EntitiesCutoffStrategies.getByValueCachedEntityStrategy()));
        }
        WithAfterLoad.afterLoad(result);
        return result;
    }

    /** Записывает сущность строкой таблицы entity: новую или поверх прежней. */
    private static void saveXml(@NotNull CachedEntity entity) {
        // The class from TypesUtil.getDataClass decides both the XML form and the type name of a
        // new record.
        final Class<?> cls = TypesUtil.getDataClass(entity);
        final String xml = XMLConverter.INSTANCE.getXml(cls, entity);
        final Session session = HibernateSession.get();
        // An existing record is a persistent object of this session, so the setters below are
        // written out at flush without another save call; its type column is left as it was.
        final EntityRecord record = (EntityRecord) session.get(EntityRecord.class, entity.getId());
        if (record == null) {
            session.save(new EntityRecord(entity.getId(), EntityRecord.getTypeName(cls), xml, entity.getRevision(), entity.getLastModifyNode()));
        } else {
            record.setXml(xml);
            record.setRevision(entity.getRevision());
            record.setLastModifyNode(entity.getLastModifyNode());
        }
    }

    @Override
    @NotNull
    public RevisionIncrementMode getRevisionIncrementMode(@NotNull T entity, @Nullable ByValue<T> backup,
                                                          @NotNull LoggingMultiMap<String, CachedEntity> revisionKeepOld,
                                                          @NotNull LoggingMultiMap<String, CachedEntity> revisionResetToZero) {
        // Every entity gets NEED_UPDATE, and neither map is filled.
        return RevisionIncrementMode.NEED_UPDATE;
    }

    @Override
    public String toString() {
        // The loader's simple class name with the data class's simple name in brackets, or "null"
        // there before initDataClass.
        return getClass().getSimpleName() + '[' + (dataClass == null ? null : dataClass.getSimpleName()) + ']';
    }
}
