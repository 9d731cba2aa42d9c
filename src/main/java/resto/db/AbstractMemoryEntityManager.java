package resto.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.front.CafeSetup;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.metadata.ClassesRegistry;
import resto.index.IndexedView;
import resto.utils.DateInterval;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Менеджер сущностей, хранящий кэшируемые сущности в памяти. Сущности загружаются из базы при
 * старте ({@link #loadData()}); некэшируемые читаются из базы их загрузчиком по запросу.
 * Запись изменений в базу — в наследниках ({@link #commitStorage}).
 */
public abstract class AbstractMemoryEntityManager extends AbstractEntityManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * All entities by id across classes, plus a map per exact data class. put and remove keep both
     * maps in step.
     */
    private final Map<Guid, CachedEntity> entities = new ConcurrentHashMap<>();
    private final Map<Class<?>, Map<Guid, CachedEntity>> entitiesByClass = new ConcurrentHashMap<>();
    private final List<Pair<Class<?>, IndexedView<Object, ?, ?>>> indexedViews = new CopyOnWriteArrayList<>();
    /**
     * Наибольший локальный идентификатор сущностей в памяти. Ряд один на все классы: локальные id сравниваются
     * и внутри класса, и у товаров с группами вместе (ReferenceData), а это разные корневые классы.
     */
    private final AtomicInteger maxLocalId = new AtomicInteger(-1);
    /** Идёт загрузка из базы: сущности без локального id получают его, когда прочитаны все записанные id. */
    private volatile boolean loadingData;

    // ---------------------------------------------------------------- хранилище в памяти

    @Override
    protected <T> T execInStorageTransaction(@NotNull Callable<T> command, boolean readOnly) {
        // No storage transaction in memory. Changes go through storeNew, storeUpdated and
        // storeDeleted at once, and exceptions are rethrown as RestoException.
        try {
            return command.call();
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    @Override
    protected void suspendStorageTransaction(@NotNull Runnable command) {
        // транзакция менеджера в памяти не связана с ресурсами потока
        command.run();
    }

    @Nullable
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <T> T find(@NotNull Class<T> cls, @NotNull Guid id) {
        // An entity in memory of another class gives null, with no database lookup.
        CachedEntity entity = entities.get(id);
        if (entity != null) {
            return cls.isInstance(entity) ? (T) entity : null;
        }
        CachedEntityLoader loader = loaderOrNull(cls);
        // Only non-cacheable classes are read from the database. A cacheable class missing from
        // memory does not exist.
        if (loader == null || loader.isCacheable() || !CachedEntity.class.isAssignableFrom(cls)) {
            return null;
        }
        return (T) HibernateSession.execReadonly(() -> loader.get((Class) cls, id));
    }

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    protected <T> Collection<T> findAll(@NotNull Class<T> cls) {
        // Keys are exact data classes, so asking for a supertype collects all its subclasses into
        // a new list.
        List<T> result = new ArrayList<>();
        for (Map.Entry<Class<?>, Map<Guid, CachedEntity>> entry : entitiesByClass.entrySet()) {
            if (cls.isAssignableFrom(entry.getKey())) {
                result.addAll((Collection<T>) entry.getValue().values());
            }
        }
        return result;
    }

    /** Сущности класса, хранимые в памяти. */
    @NotNull
    public <T> Collection<T> getAllCached(@NotNull Class<T> cls) {
        return findAll(cls);
    }

    /** Есть ли в памяти сущность с таким id. */
    public boolean contains(@NotNull Guid id) {
        return entities.containsKey(id);
    }

    @Override
    protected void storeNew(@NotNull CachedEntity entity) {
        put(entity);
        indexAdd(entity);
    }

    /**
     * Хранимая в памяти сущность - только сам хранимый экземпляр; сущности некэшируемых классов читаются
     * из БД заново и хранятся при изменении.
     */
    @Override
    protected boolean isManaged(@NotNull CachedEntity entity) {
        // A different instance with a stored id is not managed, so updating and update ignore
        // changes to it.
        CachedEntity stored = entities.get(entity.getId());
        if (stored != null) {
            return stored == entity;
        }
        CachedEntityLoader loader = loaderOrNull(TypesUtil.getDataClass(entity));
        return loader != null && !loader.isCacheable();
    }

    @Override
    protected void beforeUpdate(@NotNull CachedEntity entity) {
        // Removed from the indexes while the entity still has its old values, so index keys match.
        // storeUpdated adds it back.
        indexRemove(entity);
    }

    @Override
    protected void storeUpdated(@NotNull CachedEntity entity) {
        put(entity);
        indexAdd(entity);
    }

    @Override
    protected void storeDeleted(@NotNull CachedEntity entity) {
        remove(entity);
        indexRemove(entity);
    }

    @Override
    protected void rollbackStorage(@NotNull Tx tx) {
        // Undo order: created entities are removed, changed ones restored from their snapshots,
        // deleted ones put back.
        for (CachedEntity entity : tx.created) {
            storeDeleted(entity);
        }
        for (Map.Entry<CachedEntity, ByValue<CachedEntity>> entry : tx.backup.entrySet()) {
            CachedEntity entity = entry.getKey();
            // A value equal to the entity itself holds no snapshot, so there is nothing to copy
            // back.
            if (entry.getValue().value() != entity) {
                fireRollback(entity, l -> l.onUpdating(entity));
                indexRemove(entity);
                XMLConverter.INSTANCE.copyFields(entry.getValue().value(), entity);
                indexAdd(entity);
                fireRollback(entity, l -> l.onUpdated(entity));
            }
        }
        for (CachedEntity entity : tx.deleted) {
            storeNew(entity);
        }
    }

    @Override
    public void flushToListeners() {
        // события доставляются слушателям сразу при изменении, накопленных нет
        LOG.trace.format("flushToListeners: events of %s are delivered immediately", this);
    }

    private void put(CachedEntity entity) {
        entities.put(entity.getId(), entity);
        entitiesByClass.computeIfAbsent(TypesUtil.getDataClass(entity), c -> new ConcurrentHashMap<>())
                .put(entity.getId(), entity);
        if (entity instanceof PersistedEntity) {
            // During loading, local ids are only recorded. Missing ones are given out after
            // loading, above every stored id.
            giveLocalId((PersistedEntity) entity, !loadingData);
        }
    }

    /**
     * Учитывает локальный id сущности или, если его нет (null или -1) и политика кэширования класса это
     * разрешает, при assign назначает следующий.
     *
     * @return true, если id назначен
     */
    private boolean giveLocalId(PersistedEntity entity, boolean assign) {
        Integer localId = entity.getLocalId();
        // null and -1 both mean no local id. With loaded ids 5 and 9, the maximum is 9 and the
        // next assigned id is 10.
        if (localId != null && localId != -1) {
            maxLocalId.accumulateAndGet(localId, Math::max);
            return false;
        }
        if (!assign || !isAutoAssignLocalId(entity.getClass())) {
            return false;
        }
        entity.setLocalId(maxLocalId.incrementAndGet());
        return true;
    }

    /** Назначает новый локальный id сущности, хранимой в памяти (см. {@link PersistedEntity#setLocalId}). */
    public void assignLocalId(@NotNull PersistedEntity entity) {
        // Only for the stored instance. A copy, or an entity that already has a local id, is left
        // as is.
        if (entities.get(entity.getId()) == entity) {
            giveLocalId(entity, true);
        }
    }

    /**
     * The nearest EntityCachingPolicy up the class chain decides. Without one, ids are assigned.
     */
    private static boolean isAutoAssignLocalId(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            EntityCachingPolicy policy = c.getAnnotation(EntityCachingPolicy.class);
            if (policy != null) {
                return policy.autoAssignLocalId();
            }
        }
        return true;
    }

    private void remove(CachedEntity entity) {
        entities.remove(entity.getId());
        Map<Guid, CachedEntity> ofClass = entitiesByClass.get(TypesUtil.getDataClass(entity));
        if (ofClass != null) {
            ofClass.remove(entity.getId());
        }
    }

    // ---------------------------------------------------------------- индексы

    /** Индекс над сущностями класса: менеджер добавляет в него сущности и убирает их. */
    @SuppressWarnings("unchecked")
    public void addIndexedView(@NotNull Class<?> cls, @NotNull IndexedView<?, ?, ?> view) {
        IndexedView<Object, ?, ?> objectView = (IndexedView<Object, ?, ?>) view;
        indexedViews.add(Pair.create(cls, objectView));
        // Filled with the entities already in memory. From then on, indexAdd and indexRemove keep
        // it current.
        findAll(cls).forEach(objectView::add);
    }

    private void indexAdd(CachedEntity entity) {
        for (Pair<Class<?>, IndexedView<Object, ?, ?>> view : indexedViews) {
            if (view.getFirst().isInstance(entity)) {
                view.getSecond().add(entity);
            }
        }
    }

    private void indexRemove(CachedEntity entity) {
        for (Pair<Class<?>, IndexedView<Object, ?, ?>> view : indexedViews) {
            if (view.getFirst().isInstance(entity)) {
                view.getSecond().remove(entity);
            }
        }
    }

    // ---------------------------------------------------------------- загрузка

    @Override
    public void loadData() {
        ClassesRegistry registry = RestoServiceLocator.get(ClassesRegistry.class);
        loadingData = true;
        HibernateSession.execReadonly(() -> {
            // Сущности таблицы entity создаются заранее, чтобы ссылки между ними указывали на загружаемые объекты
            UpdatableConversionContext context = UpdatableConversionContext.newInstance(this);
            DBUtil.executeQueryForList(HibernateSession.getJDBCConnection(), "SELECT id, type FROM entity", rs -> {
                Class<?> cls = registry.forNameNonStrict(rs.getString(2));
                // Rows with an unknown type, or a class that is not an Entity, are skipped.
                return cls == null || !Entity.class.isAssignableFrom(cls) ? null
                        : context.getEntities().put(new Guid(rs.getString(1)), Entity.create(cls.asSubclass(Entity.class), new Guid(rs.getString(1))));
            });
            // ссылки из таблиц (ReferenceEntityType) находят по id ещё не загруженные сущности таблицы entity;
            // загрузка их класса заполняет те же объекты
            context.getEntities().forEach((id, entity) -> {
                if (entity instanceof CachedEntity) {
                    // Placeholders are put into memory ahead of loading, so lookups by id during
                    // loading find the objects being filled.
                    entities.putIfAbsent(id, (CachedEntity) entity);
                }
            });
            // период загрузки задаёт CafeSetup, поэтому он загружается первым
            load(CafeSetup.class, null, context);
            initPeriodStartDate();
            DateInterval period = new DateInterval(getPeriodStartDate(), null);
            // сущности таблицы entity загружаются первыми: строки таблиц документов ссылаются на них через менеджер
            List<Class<?>> classes = new ArrayList<>(registry.getClasses());
            Set<Class<?>> stored = context.getEntities().values().stream().map(Object::getClass).collect(Collectors.toSet());
            // false sorts first, so classes with rows in the entity table load first. The sort is
            // stable, so registry order holds among the rest.
            classes.sort(Comparator.comparing(cls -> stored.stream().noneMatch(cls::isAssignableFrom)));
            for (Class<?> cls : classes) {
                if (cls.isAnnotationPresent(RootCachedEntity.class) && cls != CafeSetup.class) {
                    // Force-loaded classes are read in full, and the rest only from the period
                    // start.
                    load(cls, AllEntityLoaders.isForceLoadClass(cls) ? null : period, context);
                }
            }
        });
        loadingData = false;
        // сущности, записанные без локального id, получают его после всех прочитанных и записываются с ним в базу
        Set<CachedEntity> withoutLocalId = findAll(PersistedEntity.class).stream()
                .filter(entity -> giveLocalId(entity, true)).collect(Collectors.<CachedEntity>toSet());
        if (!withoutLocalId.isEmpty()) {
            LOG.info.format("Local ids given to %d loaded entities", withoutLocalId.size());
            // Adds them to a transaction so its commit gives them a revision and writes the new
            // ids.
            runTransacted(() -> putNonCachedEntitiesToBumpRevision(withoutLocalId));
        }
        finishLoadData();
    }

    private void load(Class<?> cls, @Nullable DateInterval period, UpdatableConversionContext context) {
        CachedEntityLoader<?> loader = AllEntityLoaders.getEntityLoader(cls);
        // Non-cacheable classes are not loaded. find reads them on demand.
        if (loader.isCacheable()) {
            Collection<? extends CachedEntity> loaded = loader.loadAll(period, context);
            LOG.info.format("Loaded %d entities of %s", loaded.size(), cls.getSimpleName());
            putNonCachedEntities(loaded);
        }
    }

    @Override
    public void putNonCachedEntities(@NotNull Map<Guid, ? extends CachedEntity> loaded) {
        putNonCachedEntities(loaded.values());
    }

    /** Кладёт сущности в память без событий и без записи в базу. */
    public void putNonCachedEntities(@NotNull Collection<? extends CachedEntity> loaded) {
        for (CachedEntity entity : loaded) {
            // Bypasses the transaction: no events, no rollback entry and no database write.
            put(entity);
            indexAdd(entity);
        }
    }

    /** Сущности, которым в текущей транзакции нужно поднять ревизию (и записать их в базу). */
    public void putNonCachedEntitiesToBumpRevision(@NotNull Set<CachedEntity> toBump) {
        Tx tx = requireTx();
        for (CachedEntity entity : toBump) {
            if (!tx.created.contains(entity) && !tx.backup.containsKey(entity)) {
                // Wrapped without a snapshot, so rollback does not restore their fields.
                tx.backup.put(entity, ByValue.wrap(entity));
            }
        }
    }

    /** Загрузчик класса (по {@link RootCachedEntity} класса или предка) или null. */
    @Nullable
    @SuppressWarnings("rawtypes")
    public static CachedEntityLoader loaderOrNull(@NotNull Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(RootCachedEntity.class)) {
                // Returns the loader for the class asked for, not for the annotated ancestor.
                return AllEntityLoaders.getEntityLoader(cls);
            }
        }
        return null;
    }
}
