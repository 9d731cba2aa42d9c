/*
 * Implements the storage-independent part of an entity manager: per-thread transactions, change
 * tracking, entity event listeners, load notification and the accounting period. Each thread holds
 * at most one Tx in a ThreadLocal, and nested callTransacted calls join it. save, update and
 * delete call the abstract store hooks at once, record the entity in the Tx's created, backup or
 * deleted sets and fire listeners immediately. On success beforeCommit runs commit listeners,
 * stamps one new revision on changed entities and calls commitStorage; on failure rollback
 * restores storage and fires inverse events; after-commit listeners run once the storage
 * transaction has ended.
 */
package resto.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.revisions.RevisionManager;
import resto.index.IntervalCriteria;
import resto.utils.Factory;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Общая часть менеджеров сущностей: транзакции потока, слушатели событий, учётный период.
 * Хранение сущностей — в наследниках.
 */
public abstract class AbstractEntityManager implements EntityManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Состояние транзакции текущего потока. */
    protected static final class Tx {
        /**
         * Read-only transactions still record changes and go through beforeCommit, but afterCommit
         * is skipped for them.
         */
        final boolean readOnly;
        /**
         * Holds the values of TransactionLocal objects made by newTransactionLocal; they live only
         * as long as this Tx.
         */
        final Map<TransactionLocal<?>, Object> locals = new HashMap<>();
        /** Созданные, изменённые (с копией до изменения) и удалённые в транзакции сущности. */
        final Set<CachedEntity> created = new LinkedHashSet<>();
        /**
         * Keys are the live entities; values come from updating (a deep clone taken before the
         * change) or from update (ByValue.wrap of the entity).
         */
        final Map<CachedEntity, ByValue<CachedEntity>> backup = new LinkedHashMap<>();
        final Set<CachedEntity> deleted = new LinkedHashSet<>();
        /** Ревизия, выданная транзакции при фиксации. */
        int revision;

        Tx(boolean readOnly) {
            this.readOnly = readOnly;
        }

        boolean hasChanges() {
            // Lets beforeCommit skip listeners and revision allocation when nothing changed.
            return !created.isEmpty() || !backup.isEmpty() || !deleted.isEmpty();
        }

        void clearChanges() {
            created.clear();
            backup.clear();
            deleted.clear();
        }
    }

    /**
     * Each thread sees only its own transaction, and since the ThreadLocal is per instance, two
     * managers used on one thread keep separate transactions.
     */
    private final ThreadLocal<Tx> currentTx = new ThreadLocal<>();
    /**
     * Each pair keeps the class filter next to its listener; copy-on-write lets fire iterate while
     * listeners are added or removed.
     */
    private final List<Pair<Class<?>, ObjectEventListener<Object>>> listeners = new CopyOnWriteArrayList<>();
    /** Слушатели, которым при откате транзакции сообщаются обратные события. */
    private final List<Pair<Class<?>, ObjectEventListener<Object>>> rollbackListeners = new CopyOnWriteArrayList<>();
    private final List<TransactionCommitListener<CachedEntity>> beforeCommitListeners = new CopyOnWriteArrayList<>();
    private final List<ObjectEventListener<CachedEntity>> afterCommitListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> entityLoadListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that threads calling addEntityLoadListener see the flag set by finishLoadData.
     */
    private volatile boolean entitiesLoaded;
    /**
     * Set lazily by initPeriodStartDate on first read if not set earlier; volatile for visibility
     * across threads.
     */
    private volatile Date periodStartDate;
    private volatile Date clientPeriodStartDate;

    // ---------------------------------------------------------------- хранилище (в наследниках)

    /** Выполняет команду в транзакции хранилища. */
    protected abstract <T> T execInStorageTransaction(@NotNull Callable<T> command, boolean readOnly);

    /** Откатывает изменения транзакции в хранилище. */
    protected abstract void rollbackStorage(@NotNull Tx tx);

    /** Записывает изменения транзакции; вызывается перед её фиксацией. */
    protected abstract void commitStorage(@NotNull Tx tx);

    @Nullable
    protected abstract <T> T find(@NotNull Class<T> cls, @NotNull Guid id);

    @NotNull
    protected abstract <T> Collection<T> findAll(@NotNull Class<T> cls);

    protected abstract void storeNew(@NotNull CachedEntity entity);

    protected abstract void storeUpdated(@NotNull CachedEntity entity);

    protected abstract void storeDeleted(@NotNull CachedEntity entity);

    // ---------------------------------------------------------------- чтение

    @Nullable
    @Override
    public <T> T get(@NotNull Class<T> cls, @Nullable Guid id) {
        // A null id yields null without consulting storage, so callers can pass optional
        // references.
        return id == null ? null : find(cls, id);
    }

    @NotNull
    @Override
    public <T> T getStrict(@NotNull Class<T> cls, @NotNull Guid id) {
        T entity = get(cls, id);
        if (entity == null) {
            // A miss becomes a RestoException naming the simple class name and the id.
            throw RestoException.format("Entity not found: %s %s", cls.getSimpleName(), id);
        }
        return entity;
    }

    @NotNull
    @Override
    public <T> Collection<T> getAll(@NotNull Class<T> cls) {
        return findAll(cls);
    }

    @NotNull
    @Override
    public <T> List<T> getAllCopy(@NotNull Class<T> cls) {
        return new ArrayList<>(findAll(cls));
    }

    @NotNull
    @Override
    public <T> List<T> getAllNotDeletedCopy(@NotNull Class<T> cls) {
        // Entities that are not PersistedEntity are always kept; PersistedEntity ones only while
        // isDeleted is false.
        return findAll(cls).stream()
                .filter(e -> !(e instanceof PersistedEntity) || !((PersistedEntity) e).isDeleted())
                .collect(Collectors.toList());
    }

    @NotNull
    @Override
    public <T> T getSingleton(@NotNull Class<T> cls) {
        List<T> all = getAllNotDeletedCopy(cls);
        if (all.isEmpty()) {
            throw RestoException.format("Singleton entity not found: %s", cls.getSimpleName());
        }
        if (all.size() > 1) {
            // Extra matches are only logged: with two found the warning reports 2, and the first
            // in findAll order is returned.
            LOG.warn.format("%d entities of singleton %s found, the first is used", all.size(), cls.getSimpleName());
        }
        return all.get(0);
    }

    @NotNull
    @Override
    public <T extends CachedEntity> T getOrCreateSingleton(@NotNull Class<T> cls, @NotNull Factory<? extends T> factory) {
        // The emptiness check and the create run in one transaction, so the new singleton is saved
        // and committed with it.
        return callTransacted(() -> {
            List<T> all = getAllNotDeletedCopy(cls);
            if (!all.isEmpty()) {
                return all.get(0);
            }
            T entity = factory.create();
            save(entity);
            return entity;
        });
    }

    @Override
    public boolean contains(@NotNull CachedEntity entity) {
        // Looks up by data class and id, so a different instance with the same id also counts as
        // contained.
        return get(TypesUtil.getDataClass(entity), entity.getId()) != null;
    }

    // ---------------------------------------------------------------- изменение

    @Override
    public void save(@NotNull CachedEntity entity) {
        runTransacted(() -> {
            // Storage first, then the entity leaves deleted (a save after a delete in one
            // transaction becomes a re-create), joins created, and listeners are told.
            Tx tx = requireTx();
            storeNew(entity);
            tx.deleted.remove(entity);
            tx.created.add(entity);
            fire(entity, l -> l.onCreated(entity));
        });
    }

    @Override
    public void updating(@NotNull CachedEntity entity) {
        // Unmanaged instances are ignored: no transaction is opened, no backup taken and no event
        // fired.
        if (!isManaged(entity)) {
            return;
        }
        runTransacted(() -> {
            Tx tx = requireTx();
            // Only the first change in a transaction takes the deep clone, so the backup keeps the
            // state from before any change; entities created in this transaction get none.
            if (!tx.created.contains(entity) && !tx.backup.containsKey(entity)) {
                tx.backup.put(entity, ByValue.deepCloneAndWrap(entity));
            }
            // Runs before the listeners, while the entity still has its old state.
            beforeUpdate(entity);
            fire(entity, l -> l.onUpdating(entity));
        });
    }

    /**
     * Хранит ли менеджер этот экземпляр; изменения отсоединенной копии (например, прочитанной по значению
     * из запроса) не сохраняются.
     */
    protected boolean isManaged(@NotNull CachedEntity entity) {
        return true;
    }

    /** Вызывается перед изменением хранимой сущности (до оповещения слушателей). */
    protected void beforeUpdate(@NotNull CachedEntity entity) {
    }

    @Override
    public void update(@NotNull CachedEntity entity) {
        if (!isManaged(entity)) {
            return;
        }
        runTransacted(() -> {
            Tx tx = requireTx();
            // Stores first, then records the entity in backup through ByValue.wrap only if
            // updating or save has not already recorded it.
            storeUpdated(entity);
            if (!tx.created.contains(entity) && !tx.backup.containsKey(entity)) {
                tx.backup.put(entity, ByValue.wrap(entity));
            }
            fire(entity, l -> l.onUpdated(entity));
        });
    }

    @Override
    public void merge(@NotNull CachedEntity entity) {
        runTransacted(() -> {
            // Three cases by what storage holds for the same class and id: nothing means save the
            // given instance; the same instance means a plain update; another instance gets the
            // fields copied in between updating and update, so its backup is taken before the
            // copy.
            CachedEntity stored = get(TypesUtil.getDataClass(entity), entity.getId());
            if (stored == null) {
                save(entity);
            } else if (stored == entity) {
                update(entity);
            } else {
                updating(stored);
                XMLConverter.INSTANCE.copyFields(entity, stored);
                // Must follow copyFields: collection items moved into stored still point at the
                // copy until rewritten here.
                reassignItemsOwner(entity, stored);
                update(stored);
            }
        });
    }

    /** Строки копии (сущности-элементы её коллекций, не кэшируемые) перешли в хранимую сущность: их ссылки на копию переводятся на неё. */
    private static void reassignItemsOwner(@NotNull CachedEntity copy, @NotNull CachedEntity stored) {
        try {
            // For each collection field of stored, every Entity item that is not a CachedEntity
            // has any field holding exactly the copy set to stored.
            for (java.lang.reflect.Field field : XMLConverter.INSTANCE.getFields(TypesUtil.getDataClass(stored))) {
                if (!(field.get(stored) instanceof Collection)) {
                    continue;
                }
                for (Object item : (Collection<?>) field.get(stored)) {
                    if (!(item instanceof Entity) || item instanceof CachedEntity) {
                        continue;
                    }
                    for (java.lang.reflect.Field itemField : XMLConverter.INSTANCE.getFields(TypesUtil.getDataClass(item))) {
                        if (itemField.get(item) == copy) {
                            itemField.set(item, stored);
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // Reflection access failures surface as RestoException.
            throw RestoException.rethrow(e);
        }
    }

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends CachedEntity> T mergeSaveOrUpdate(@NotNull T entity) {
        return callTransacted(() -> {
            merge(entity);
            // Returns the instance storage holds after merge, which differs from the argument when
            // another instance was already stored.
            return getStrict(TypesUtil.getDataClass(entity), entity.getId());
        });
    }

    @Override
    public void delete(@NotNull CachedEntity entity) {
        runTransacted(() -> {
            Tx tx = requireTx();
            storeDeleted(entity);
            // An entity created in this same transaction is just dropped from created, so neither
            // its creation nor its deletion reaches commit; otherwise it is recorded as deleted.
            if (!tx.created.remove(entity)) {
                tx.deleted.add(entity);
            }
            fire(entity, l -> l.onDeleted(entity));
        });
    }

    @Override
    public void delete(@NotNull Class<? extends CachedEntity> cls, @NotNull Guid id, boolean strict) {
        runTransacted(() -> {
            // With strict a missing entity throws through getStrict; without it a missing entity
            // is a no-op.
            CachedEntity entity = strict ? getStrict(cls, id) : get(cls, id);
            if (entity != null) {
                delete(entity);
            }
        });
    }

    @Override
    public void deleteAll(@NotNull Collection<? extends CachedEntity> entities) {
        // Iterating a copy keeps the loop valid if deleting changes the passed collection.
        runTransacted(() -> new ArrayList<>(entities).forEach(this::delete));
    }

    // ---------------------------------------------------------------- транзакции

    @Override
    public void runTransacted(@NotNull Runnable command) {
        callTransacted(() -> {
            command.run();
            return null;
        });
    }

    @Override
    public <T> T callTransacted(@NotNull Callable<T> command) {
        return callTransacted(command, false);
    }

    /** Выполняет команду в транзакции (при readOnly — только для чтения); вложенный вызов идёт в текущей. */
    @Override
    public <T> T callTransacted(@NotNull Callable<T> command, boolean readOnly) {
        // Nested call: runs inside the outer transaction with no commit of its own, and an
        // exception propagates to the outer one.
        if (currentTx.get() != null) {
            return call(command);
        }
        Tx tx = new Tx(readOnly);
        // Set before the storage transaction starts so the command and the storage hooks reach it
        // through requireTx.
        currentTx.set(tx);
        boolean committed = false;
        try {
            T result = execInStorageTransaction(() -> {
                boolean success = false;
                try {
                    T commandResult = call(command);
                    // Runs inside the storage transaction after the command, so listener changes
                    // and commitStorage share that storage transaction; a throw here also triggers
                    // rollback.
                    beforeCommit(tx);
                    success = true;
                    return commandResult;
                } finally {
                    // Rollback happens inside the storage transaction, before
                    // execInStorageTransaction throws.
                    if (!success) {
                        rollback(tx);
                    }
                }
            }, readOnly);
            committed = true;
            return result;
        } finally {
            // Cleared before afterCommit, so after-commit listeners that call transacted methods
            // open a new transaction rather than joining this finished one.
            currentTx.remove();
            // committed is set only once execInStorageTransaction has returned, so a failure there
            // skips afterCommit.
            if (committed && !tx.readOnly) {
                afterCommit(tx);
            }
        }
    }

    @Override
    public void runWithNewTransaction(@NotNull Runnable command) {
        // Hides the outer Tx so runTransacted starts a fresh one, run by the subclass outside the
        // current storage transaction; the outer Tx is restored even on failure.
        Tx outer = currentTx.get();
        currentTx.remove();
        try {
            suspendStorageTransaction(() -> runTransacted(command));
        } finally {
            currentTx.set(outer);
        }
    }

    /** Выполняет команду вне текущей транзакции хранилища. */
    protected abstract void suspendStorageTransaction(@NotNull Runnable command);

    @Override
    public boolean isInsideTransaction() {
        return currentTx.get() != null;
    }

    @Override
    public void rollbackCurrentTransaction() {
        // Rolls back in place: the Tx stays current with its change sets cleared.
        rollback(requireTx());
    }

    private void rollback(Tx tx) {
        LOG.debug.format("Rolling back transaction: created %d, updated %d, deleted %d",
                tx.created.size(), tx.backup.size(), tx.deleted.size());
        // Storage is restored first, then rollback listeners get inverse events: created entities
        // are reported as deleted and deleted ones as created; updated entities get no event from
        // this method.
        rollbackStorage(tx);
        for (CachedEntity entity : tx.created) {
            fireRollback(entity, l -> l.onDeleted(entity));
        }
        for (CachedEntity entity : tx.deleted) {
            fireRollback(entity, l -> l.onCreated(entity));
        }
        // Clearing lets a transaction that goes on after rollbackCurrentTransaction commit without
        // stale changes.
        tx.clearChanges();
    }

    private void beforeCommit(Tx tx) {
        // A transaction without changes allocates no revision and calls neither the listeners nor
        // commitStorage.
        if (!tx.hasChanges()) {
            return;
        }
        for (TransactionCommitListener<CachedEntity> listener : beforeCommitListeners) {
            // копии: слушатель может менять сущности, добавляя их в транзакцию
            listener.onCommit(new LinkedHashSet<>(tx.created), new LinkedHashMap<>(tx.backup), new LinkedHashSet<>(tx.deleted));
        }
        // One revision is shared by every created, updated and deleted entity; it is stamped after
        // all listeners ran, so entities they added are included.
        int revision = RestoServiceLocator.get(RevisionManager.class).startRevision();
        tx.revision = revision;
        try {
            tx.created.forEach(e -> e.setRevision(revision));
            tx.backup.keySet().forEach(e -> e.setRevision(revision));
            tx.deleted.forEach(e -> e.setRevision(revision));
            commitStorage(tx);
        } finally {
            // finishRevision runs even when commitStorage throws, so each started revision is
            // finished.
            RestoServiceLocator.get(RevisionManager.class).finishRevision(revision);
        }
    }

    private void afterCommit(Tx tx) {
        // Listener by listener, each one sees all creations, then updates, then deletions; updates
        // are reported by backup keys, the live entities.
        for (ObjectEventListener<CachedEntity> listener : afterCommitListeners) {
            tx.created.forEach(listener::onCreated);
            tx.backup.keySet().forEach(listener::onUpdated);
            tx.deleted.forEach(listener::onDeleted);
        }
    }

    @NotNull
    @Override
    public <T> TransactionLocal<T> newTransactionLocal(@NotNull String name) {
        // The map is looked up on each access, so one TransactionLocal serves every later
        // transaction; used outside a transaction it throws through requireTx.
        return new TransactionLocal<>(name, () -> requireTx().locals);
    }

    @NotNull
    protected Tx requireTx() {
        Tx tx = currentTx.get();
        if (tx == null) {
            throw RestoException.format("No transaction is open in %s", this);
        }
        return tx;
    }

    private static <T> T call(Callable<T> command) {
        try {
            return command.call();
        } catch (Exception e) {
            // Checked exceptions from the command are rethrown through RestoException.rethrow, so
            // callers need not declare them.
            throw RestoException.rethrow(e);
        }
    }

    // ---------------------------------------------------------------- слушатели

    @Override
    @SuppressWarnings("unchecked")
    public <T> void addListener(@NotNull Class<T> cls, @NotNull ObjectEventListener<? super T> listener) {
        // The class is stored with the listener so fire calls it only for instances of that class
        // or its subclasses.
        listeners.add(Pair.create(cls, (ObjectEventListener<Object>) listener));
    }

    /** Слушатель, которому при откате сообщаются обратные события (удаление созданных и т.п.). */
    @SuppressWarnings("unchecked")
    public <T> void addListenerWithRollbacks(@NotNull Class<T> cls, @NotNull ObjectEventListener<? super T> listener) {
        addListener(cls, listener);
        // Added to both lists, so the listener also gets normal events.
        rollbackListeners.add(Pair.create(cls, (ObjectEventListener<Object>) listener));
    }

    @Override
    public <T> void removeListener(@NotNull Class<T> cls, @NotNull ObjectEventListener<? super T> listener) {
        // Matches class and listener by identity, so the same listener registered for another
        // class stays.
        listeners.removeIf(p -> p.getFirst() == cls && p.getSecond() == listener);
        rollbackListeners.removeIf(p -> p.getFirst() == cls && p.getSecond() == listener);
    }

    /** Слушатель, вызываемый перед фиксацией транзакции с изменениями. */
    public void addBeforeTransactionCommitListener(@NotNull TransactionCommitListener<CachedEntity> listener) {
        beforeCommitListeners.add(listener);
    }

    public void removeBeforeTransactionCommitListener(@NotNull TransactionCommitListener<CachedEntity> listener) {
        beforeCommitListeners.remove(listener);
    }

    /** Слушатель событий сущностей транзакции, вызываемый после её фиксации. */
    public void addAfterTransactionCommitListener(@NotNull ObjectEventListener<CachedEntity> listener) {
        afterCommitListeners.add(listener);
    }

    protected void fire(@NotNull Object entity, @NotNull java.util.function.Consumer<ObjectEventListener<Object>> event) {
        for (Pair<Class<?>, ObjectEventListener<Object>> listener : listeners) {
            // isInstance means a listener for a supertype gets events of every subtype; a listener
            // added twice is called twice.
            if (listener.getFirst().isInstance(entity)) {
                event.accept(listener.getSecond());
            }
        }
    }

    protected void fireRollback(@NotNull Object entity, @NotNull java.util.function.Consumer<ObjectEventListener<Object>> event) {
        for (Pair<Class<?>, ObjectEventListener<Object>> listener : rollbackListeners) {
            if (listener.getFirst().isInstance(entity)) {
                event.accept(listener.getSecond());
            }
        }
    }

    @Override
    public void addEntityLoadListener(@NotNull Runnable listener) {
        // Once loading has finished the listener runs at once on the calling thread; before that
        // it is queued for finishLoadData.
        if (entitiesLoaded) {
            listener.run();
        } else {
            entityLoadListeners.add(listener);
        }
    }

    @Override
    public boolean isEntitiesLoaded() {
        return entitiesLoaded;
    }

    @Override
    public void finishLoadData() {
        // Set before the queued listeners run, so listeners added meanwhile run directly instead
        // of being queued.
        entitiesLoaded = true;
        for (Runnable listener : entityLoadListeners) {
            listener.run();
        }
        entityLoadListeners.clear();
    }

    // ---------------------------------------------------------------- период

    @Override
    public void initPeriodStartDate() {
        // The client period start gets the same date as the period start here.
        periodStartDate = RestoServiceLocator.get(AsyncEntityManagerUtil.class).calcPeriodStartDate(0);
        clientPeriodStartDate = periodStartDate;
        LOG.info.format("Period start date: %s", periodStartDate);
    }

    @NotNull
    @Override
    public Date getPeriodStartDate() {
        // Computes the date on first read if initPeriodStartDate has not run yet.
        if (periodStartDate == null) {
            initPeriodStartDate();
        }
        return periodStartDate;
    }

    @NotNull
    @Override
    public Date getClientPeriodStartDate() {
        if (clientPeriodStartDate == null) {
            initPeriodStartDate();
        }
        return clientPeriodStartDate;
    }

    @NotNull
    @Override
    public IntervalCriteria<Date> getCurrentPeriod(boolean includeStart) {
        return IntervalCriteria.greaterThan(getPeriodStartDate(), !includeStart);
    }

    @Override
    public boolean isInPeriod(@NotNull Date date) {
        // A date equal to the period start is inside the period; only strictly earlier dates are
        // outside.
        return !date.before(getPeriodStartDate());
    }

    @Override
    public void assertDateInPeriod(@NotNull Date date) {
        if (!isInPeriod(date)) {
            throw RestoException.format("Date %s is before period start %s", date, getPeriodStartDate());
        }
    }

    @NotNull
    @Override
    public Date fixDate(@NotNull Date date) {
        // A date before the period start is moved to the start itself; dates inside the period are
        // returned unchanged.
        return isInPeriod(date) ? date : getPeriodStartDate();
    }

    @Override
    public void validateAllEntities() {
        runTransacted(() -> RestoServiceLocator.get(EntitiesReferenceChecker.class)
                .validateAfterDeserialization(findAll(CachedEntity.class), java.util.Collections.emptySet()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
