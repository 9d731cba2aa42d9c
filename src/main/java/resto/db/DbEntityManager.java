/*
 * Implements the storage hooks of the abstract entity manager on Hibernate, using the session of
 * the current thread. Each storage transaction runs through HibernateSession.exec or execReadonly,
 * and every transaction listener is registered as a synchronization on it before the command runs.
 * Saves, updates and deletes first pass the entity's mapped property values to the database
 * listeners, and values they change are copied back into the entity before Hibernate writes it.
 * Commit flushes the session and then records the transaction's revision as the global revision.
 * Loading only sets the period start, and entities are read by id or class on demand.
 */
package resto.db;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.transaction.Synchronization;

import org.hibernate.EntityMode;
import org.hibernate.LockOptions;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.metadata.ClassMetadata;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.db.loaders.CachedEntityLoader;
import resto.db.revisions.RevisionDao;
import resto.utils.log4j.RestoLogger;

/**
 * Менеджер сущностей над базой: сущности читаются и пишутся через Hibernate в транзакции
 * сессии текущего потока ({@link HibernateSession}).
 */
public class DbEntityManager extends AbstractEntityManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Registered on the transaction of every call to execInStorageTransaction; copy-on-write, so
     * adding or removing a listener while a transaction registers them does not throw.
     */
    private final List<Synchronization> txProgressListeners = new CopyOnWriteArrayList<>();
    /**
     * Called by notifyDbListeners before each save, update and delete in the order they were
     * added.
     */
    private final List<SyncEntityToDbListener> dbListeners = new CopyOnWriteArrayList<>();

    /** Проверяет, что сессию Hibernate можно открыть. */
    public void initialize() {
        // Opens a read-only session and reads its session factory, so a failure to reach the
        // database is thrown from initialize.
        HibernateSession.execReadonly(() -> LOG.info.format("%s initialized, session factory: %s",
                this, HibernateSession.get().getSessionFactory()));
    }

    /** Слушатель завершения транзакций базы. */
    public void addTxProgressListener(@NotNull Synchronization listener) {
        txProgressListeners.add(listener);
    }

    public void removeTxProgressListener(@NotNull Synchronization listener) {
        txProgressListeners.remove(listener);
    }

    /** Слушатель записи сущностей в базу: может изменить записываемое состояние сущности. */
    public void addDbListener(@NotNull SyncEntityToDbListener listener) {
        dbListeners.add(listener);
    }

    public void removeDbListener(@Nullable SyncEntityToDbListener listener) {
        dbListeners.remove(listener);
    }

    // ---------------------------------------------------------------- хранилище

    @Override
    protected <T> T execInStorageTransaction(@NotNull Callable<T> command, boolean readOnly) {
        // Registration happens inside the action, so listeners attach to the transaction that is
        // current while the command runs.
        HibernateSession.Action<T> action = () -> {
            for (Synchronization listener : txProgressListeners) {
                HibernateSession.get().getTransaction().registerSynchronization(listener);
            }
            return command.call();
        };
        return readOnly ? HibernateSession.execReadonly(action) : HibernateSession.exec(action);
    }

    @Override
    protected void suspendStorageTransaction(@NotNull Runnable command) {
        // сессия Hibernate открывается заново, только если в потоке её нет
        command.run();
    }

    @Override
    protected void rollbackStorage(@NotNull Tx tx) {
        // Rollback runs only when a session is open; with none there is nothing to roll back.
        if (HibernateSession.isOpened()) {
            HibernateSession.rollback();
        }
    }

    @Override
    protected void commitStorage(@NotNull Tx tx) {
        // The session is flushed first, so the entity changes are sent before the global revision
        // is updated.
        HibernateSession.flush();
        RestoServiceLocator.get(RevisionDao.class).updateGlobalRevision(tx.revision);
    }

    @Nullable
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <T> T find(@NotNull Class<T> cls, @NotNull Guid id) {
        return HibernateSession.exec(() -> {
            // Classes that have a cached loader are read through it; other classes by a criteria
            // query on id, whose uniqueResult gives null when no row matches.
            CachedEntityLoader loader = AbstractMemoryEntityManager.loaderOrNull(cls);
            if (loader != null) {
                return (T) loader.get((Class) cls, id);
            }
            return (T) HibernateSession.get().createCriteria(cls).add(Restrictions.idEq(id)).uniqueResult();
        });
    }

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    protected <T> Collection<T> findAll(@NotNull Class<T> cls) {
        return HibernateSession.exec(() -> (Collection<T>) HibernateSession.get().createCriteria(cls).list());
    }

    @Override
    protected void storeNew(@NotNull CachedEntity entity) {
        // Uses the thread's current session directly, unlike find and findAll, which go through
        // exec.
        Session session = HibernateSession.get();
        notifyDbListeners(session, entity, (l, id, state, names, types) -> l.onSave(entity, id, state, names, types));
        session.save(entity);
    }

    @Override
    protected void storeUpdated(@NotNull CachedEntity entity) {
        Session session = HibernateSession.get();
        // The same state array is passed as current state and a clone as previous state, so
        // listeners start with identical old and new values.
        notifyDbListeners(session, entity, (l, id, state, names, types) -> l.onFlushDirty(entity, id, state, state.clone(), names, types));
        // An entity already in the session is written by Hibernate on flush; a detached one is
        // attached with saveOrUpdate, and if the session holds another instance with this id,
        // merge copies this entity's state onto that instance.
        if (!session.contains(entity)) {
            try {
                session.saveOrUpdate(entity);
            } catch (NonUniqueObjectException e) {
                // в сессии уже есть другой экземпляр этой сущности
                session.merge(entity);
            }
        }
    }

    @Override
    protected void storeDeleted(@NotNull CachedEntity entity) {
        Session session = HibernateSession.get();
        // The lambda always returns false, so changes a listener makes to the state are never
        // copied back before the delete.
        notifyDbListeners(session, entity, (l, id, state, names, types) -> {
            l.onDelete(entity, id, state, names, types);
            return false;
        });
        session.delete(entity);
    }

    /**
     * Lets one loop in notifyDbListeners serve onSave, onFlushDirty and onDelete; the result is
     * true when the listener changed the state.
     */
    private interface DbEvent {
        boolean apply(SyncEntityToDbListener listener, Serializable id, Object[] state, String[] names,
                      org.hibernate.type.Type[] types);
    }

    /** Сообщает слушателям записи состояние сущности; изменённое ими состояние переносится в сущность. */
    private void notifyDbListeners(Session session, CachedEntity entity, DbEvent event) {
        // With no listeners, or no Hibernate metadata for the entity's data class, the entity is
        // written unchanged.
        if (dbListeners.isEmpty()) {
            return;
        }
        ClassMetadata metadata = session.getSessionFactory().getClassMetadata(TypesUtil.getDataClass(entity));
        if (metadata == null) {
            return;
        }
        Object[] state = metadata.getPropertyValues(entity, EntityMode.POJO);
        boolean modified = false;
        for (SyncEntityToDbListener listener : dbListeners) {
            // The non-short-circuit |= calls every listener, and each sees the array as changed by
            // earlier ones; for example A returns false and B true, so modified is true.
            modified |= event.apply(listener, entity.getId(), state, metadata.getPropertyNames(), metadata.getPropertyTypes());
        }
        if (modified) {
            metadata.setPropertyValues(entity, state, EntityMode.POJO);
        }
    }

    @Override
    public void flushToListeners() {
        HibernateSession.flush();
    }

    // ---------------------------------------------------------------- загрузка

    /** Сущности читаются из базы по запросу; загрузка только задаёт период. */
    @Override
    public void loadData() {
        initPeriodStartDate();
        finishLoadData();
    }

    /** Присоединяет прочитанные сущности к сессии, чтобы чтение по id возвращало их же. */
    @Override
    public void putNonCachedEntities(@NotNull Map<Guid, ? extends CachedEntity> entities) {
        Session session = HibernateSession.get();
        for (CachedEntity entity : entities.values()) {
            if (!session.contains(entity)) {
                // A lock with LockOptions.NONE reattaches the detached entity to the session
                // without a database lock or version check.
                session.buildLockRequest(LockOptions.NONE).lock(entity);
            }
        }
    }
}
