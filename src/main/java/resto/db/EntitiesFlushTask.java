/*
 * Collects entity copies from one or more committed transactions into id-keyed create, update and
 * delete maps and writes them to the database in one HibernateSession.exec call. add merges
 * transactions so that later changes to the same id replace or cancel earlier ones, and addAll
 * applies the same rules to a whole later task. execute deletes first, then creates, then updates,
 * and then stores the highest revision as the global revision. A static list of recent progress
 * messages is shared by all tasks.
 */
package resto.db;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.db.loaders.CachedEntityLoader;
import resto.db.revisions.RevisionDao;
import resto.utils.log4j.RestoLogger;

/**
 * Порция изменений сущностей для записи в базу: копии сущностей на момент фиксации транзакций.
 */
public class EntitiesFlushTask {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final int LAST_MESSAGES_COUNT = 10;
    /**
     * Shared by every task and guarded by synchronizing on the deque itself.
     */
    private static final Deque<String> LAST_MESSAGES = new ArrayDeque<>();

    /**
     * Linked maps keep the order of the first change to each id; replacing a value keeps that
     * position.
     */
    private final Map<Guid, CachedEntity> toCreate = new LinkedHashMap<>();
    private final Map<Guid, CachedEntity> toUpdate = new LinkedHashMap<>();
    private final Map<Guid, CachedEntity> toDelete = new LinkedHashMap<>();
    private final long createdMillis = System.currentTimeMillis();
    /**
     * Highest revision of the merged transactions; zero until add is called.
     */
    private int revision;

    /** Добавляет изменения транзакции с ревизией revision (копии сущностей). */
    void add(int revision, Collection<CachedEntity> created, Collection<CachedEntity> updated,
             Collection<CachedEntity> deleted) {
        // Taking the maximum means merging an older task never lowers the revision.
        this.revision = Math.max(this.revision, revision);
        for (CachedEntity entity : created) {
            toCreate.put(entity.getId(), entity);
        }
        for (CachedEntity entity : updated) {
            (toCreate.containsKey(entity.getId()) ? toCreate : toUpdate).put(entity.getId(), entity);
        }
        for (CachedEntity entity : deleted) {
            // Deleting an entity created in this task cancels both, so nothing is written for it;
            // otherwise any pending update is dropped and the delete is kept.
            if (toCreate.remove(entity.getId()) == null) {
                toUpdate.remove(entity.getId());
                toDelete.put(entity.getId(), entity);
            }
        }
    }

    /** Добавляет изменения более поздней задачи. */
    void addAll(@NotNull EntitiesFlushTask later) {
        // Passes the later task's maps in create, update, delete order, so its copies overwrite
        // this task's copies of the same ids.
        add(later.revision, later.toCreate.values(), later.toUpdate.values(), later.toDelete.values());
    }

    public Set<Guid> getEntitiesToCreateIds() {
        return toCreate.keySet();
    }

    public Set<Guid> getEntitiesToUpdateIds() {
        return toUpdate.keySet();
    }

    public Set<Guid> getEntitiesToDeleteIds() {
        return toDelete.keySet();
    }

    /** Копия сущности, которая записывается (или удаляется) этой задачей. */
    @Nullable
    public CachedEntity getEntityPersistedCopy(@NotNull Guid id) {
        // Looks in create, then update, then delete, returning the first copy found.
        CachedEntity entity = toCreate.get(id);
        if (entity == null) {
            entity = toUpdate.get(id);
        }
        return entity != null ? entity : toDelete.get(id);
    }

    public int getRevision() {
        return revision;
    }

    long getCreatedMillis() {
        return createdMillis;
    }

    boolean isEmpty() {
        return toCreate.isEmpty() && toUpdate.isEmpty() && toDelete.isEmpty();
    }

    /** Записывает изменения и глобальную ревизию в базу в одной транзакции. */
    @SuppressWarnings("unchecked")
    void execute() {
        // Counts are taken before writing, so the started and done messages report the same
        // numbers.
        String message = String.format("Flush of revision %d: create %d, update %d, delete %d",
                revision, toCreate.size(), toUpdate.size(), toDelete.size());
        addMessage(message + " started");
        // All writes and the revision update run in one exec call; an exception propagates, and no
        // done message is recorded.
        HibernateSession.exec(() -> {
            for (CachedEntity entity : toDelete.values()) {
                CachedEntityLoader loader = loader(entity);
                if (loader != null) {
                    loader.delete(entity);
                } else {
                    HibernateSession.get().delete(entity);
                }
            }
            for (CachedEntity entity : toCreate.values()) {
                saveOrUpdate(entity);
            }
            for (CachedEntity entity : toUpdate.values()) {
                saveOrUpdate(entity);
            }
            RestoServiceLocator.get(RevisionDao.class).updateGlobalRevision(revision);
        });
        addMessage(message + " done");
        LOG.debug.format("%s done", message);
    }

    @SuppressWarnings("unchecked")
    private static void saveOrUpdate(CachedEntity entity) {
        CachedEntityLoader loader = loader(entity);
        if (loader != null) {
            loader.updateOrMerge(entity);
        } else {
            HibernateSession.get().saveOrUpdate(entity);
        }
    }

    @Nullable
    @SuppressWarnings("rawtypes")
    private static CachedEntityLoader loader(CachedEntity entity) {
        // The loader is chosen by the entity's data class; null means the plain Hibernate session
        // is used.
        return AbstractMemoryEntityManager.loaderOrNull(TypesUtil.getDataClass(entity));
    }

    private static void addMessage(String message) {
        synchronized (LAST_MESSAGES) {
            // %tF and %<tT print the date and the time of the same Date argument, for example
            // 2020-01-31 12:00:05 followed by the message.
            LAST_MESSAGES.addLast(String.format("%tF %<tT %s", new java.util.Date(), message));
            // Keeps at most ten messages by dropping the oldest.
            if (LAST_MESSAGES.size() > LAST_MESSAGES_COUNT) {
                LAST_MESSAGES.removeFirst();
            }
        }
    }

    /** Последние сообщения о записи в базу или null, если записей не было. */
    @Nullable
    public static String getLastFlushMessages() {
        synchronized (LAST_MESSAGES) {
            // Joined oldest first with the platform line separator.
            return LAST_MESSAGES.isEmpty() ? null : String.join(System.lineSeparator(), LAST_MESSAGES);
        }
    }

    @Override
    public String toString() {
        return "EntitiesFlushTask{revision=" + revision + ", create=" + toCreate.size() + ", update=" + toUpdate.size()
                + ", delete=" + toDelete.size() + "}";
    }
}
