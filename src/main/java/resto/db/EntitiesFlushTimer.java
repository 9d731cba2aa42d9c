/*
 * Queues a flush task per committed transaction and writes the queue on one daemon thread with a
 * fixed delay of one second, or when flushNow is called. A flush merges all pending tasks into the
 * first one, writes it outside the queue lock, then removes the merged tasks, raises
 * flushedRevision and wakes waiters. On failure the merged first task stays queued and the tasks
 * merged into it are removed, so the next run retries the whole batch. The object monitor
 * serializes flushes, while lock guards only the queue and revision, so enqueue is not blocked
 * during a database write.
 */
package resto.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.NamedThreadFactory;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateUtil;
import resto.db.maintenance.DatabaseErrorCode;
import resto.utils.log4j.RestoLogger;

/**
 * Периодическая запись в базу изменений, зафиксированных менеджером сущностей в памяти.
 * Изменения транзакций копятся в очереди и записываются одной задачей; при ошибке задача
 * остаётся в очереди и повторяется.
 */
public class EntitiesFlushTimer implements EntitiesDatabaseSynchronizer {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final long FLUSH_PERIOD_MILLIS = 1000;

    /**
     * Guards pending and flushedRevision and is the monitor that waitUntilRevisionFlushed waits
     * on.
     */
    private final Object lock = new Object();
    /**
     * Oldest first; after a failed flush the first task already holds the changes of the tasks
     * merged into it.
     */
    private final List<EntitiesFlushTask> pending = new ArrayList<>();
    private final List<FlushTaskListener> listeners = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService executor;
    /**
     * Highest revision written so far; it only rises.
     */
    private int flushedRevision;
    @Nullable
    private volatile Throwable lastException;
    @Nullable
    private volatile Date lastSuccessfulFlushDate;
    @Nullable
    private volatile Thread flushingThread;

    /** Ставит в очередь изменения зафиксированной транзакции (копии сущностей). */
    public void enqueue(int revision, @NotNull Collection<CachedEntity> created, @NotNull Collection<CachedEntity> updated,
                        @NotNull Collection<CachedEntity> deleted) {
        // Each transaction gets its own task; merging happens at flush time.
        EntitiesFlushTask task = new EntitiesFlushTask();
        task.add(revision, created, updated, deleted);
        synchronized (lock) {
            pending.add(task);
        }
    }

    /** Запускает периодическую запись. */
    public synchronized void start() {
        // Repeated calls do nothing; synchronized on the same monitor that flushNow uses.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.singleDaemon("EntitiesFlushTimer"));
            // The next run starts one second after the previous one ends, so runs never overlap;
            // flushQuietly catches failures because an exception thrown from a scheduled task
            // stops its later runs.
            executor.scheduleWithFixedDelay(this::flushQuietly, FLUSH_PERIOD_MILLIS, FLUSH_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    private void flushQuietly() {
        try {
            flushNow();
        } catch (RuntimeException e) {
            LOG.warn.format(e, "Flush of entities to database failed, will retry");
        }
    }

    @Override
    public void flushNow() {
        synchronized (this) {
            EntitiesFlushTask task;
            int count;
            synchronized (lock) {
                if (pending.isEmpty()) {
                    return;
                }
                task = pending.get(0);
                count = pending.size();
                // The first task is changed in place; count is recorded so tasks enqueued during
                // the write stay pending.
                for (EntitiesFlushTask later : pending.subList(1, count)) {
                    task.addAll(later);
                }
            }
            flushingThread = Thread.currentThread();
            try {
                task.execute();
            } catch (RuntimeException e) {
                lastException = e;
                synchronized (lock) {
                    // For example, with pending T1, T2, T3 merged into T1, a failure leaves only
                    // T1 with all their changes; a T4 enqueued during the write stays after it.
                    pending.subList(1, count).clear();
                }
                throw e;
            } finally {
                flushingThread = null;
            }
            synchronized (lock) {
                // Removes only the tasks that were flushed, so tasks enqueued during the write
                // remain.
                pending.subList(0, count).clear();
                flushedRevision = Math.max(flushedRevision, task.getRevision());
                lock.notifyAll();
            }
            lastException = null;
            lastSuccessfulFlushDate = new Date();
            // Listeners get the merged task after the queue and dates are updated; an exception
            // from a listener propagates out of flushNow.
            for (FlushTaskListener listener : listeners) {
                listener.entityFlushTaskDone(task);
            }
        }
    }

    @Override
    public void flushOnStartup() {
        flushNow();
    }

    /** Ждёт, пока изменения с ревизией до revision включительно будут записаны в базу. */
    public void waitUntilRevisionFlushed(int revision) throws InterruptedException {
        synchronized (lock) {
            // Waits in one-second slices, rechecking even without a notify, until the revision is
            // written or the queue is empty; an empty queue ends the wait even if that revision
            // was never flushed.
            while (flushedRevision < revision && !pending.isEmpty()) {
                lock.wait(FLUSH_PERIOD_MILLIS);
            }
        }
    }

    /** Подписка принимается, только если изменения копятся в памяти (менеджер сущностей в памяти). */
    @Override
    public boolean subscribe(@NotNull FlushTaskListener listener) {
        // Because && short-circuits, the listener is added only when the entity manager keeps
        // entities in memory.
        return RestoServiceLocator.get(EntityManager.class) instanceof AbstractMemoryEntityManager && listeners.add(listener);
    }

    @Override
    public long getUnsavedPeriodMillis() {
        synchronized (lock) {
            // Age of the oldest pending task; after failures the merged first task keeps its
            // creation time, so the age grows until a flush succeeds.
            return pending.isEmpty() ? 0 : System.currentTimeMillis() - pending.get(0).getCreatedMillis();
        }
    }

    @Nullable
    @Override
    public DatabaseErrorCode getLastErrorCode() {
        Throwable e = lastException;
        // The error code is decoded from the stored exception on each call.
        return e == null ? null : HibernateUtil.decodeDatabaseError(e);
    }

    @Nullable
    @Override
    public Throwable getLastException() {
        return lastException;
    }

    @Nullable
    @Override
    public Date getLastSuccessfulFlushDate() {
        return lastSuccessfulFlushDate;
    }

    @Override
    public void killFlush() {
        // The volatile field is read once, so a flush ending at the same moment cannot make the
        // interrupt run on null.
        Thread thread = flushingThread;
        if (thread != null) {
            LOG.warn.format("Interrupting flush in thread %s", thread.getName());
            thread.interrupt();
        }
    }

    @Override
    public String toString() {
        return "EntitiesFlushTimer";
    }
}
