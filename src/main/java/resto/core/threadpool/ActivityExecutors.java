/*
 * Creates thread pools and records each one in a shared list, so the server can stop them
 * together. shutdown asks every registered pool to stop, and awaitTerminationEach then waits on
 * each in turn and interrupts those that are too slow. Scheduled pools also end the current
 * background-tracking entry after every task run.
 */
package resto.core.threadpool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.utils.log4j.RestoLogger;

/**
 * Пулы потоков сервера. Все созданные здесь пулы останавливаются вместе при остановке сервера.
 */
public final class ActivityExecutors {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Copy-on-write, so pools can be registered while shutdown iterates, and removal inside
     * awaitTerminationEach does not disturb its own loop.
     */
    private static final List<ExecutorService> EXECUTORS = new CopyOnWriteArrayList<>();

    private ActivityExecutors() {
    }

    @NotNull
    public static ScheduledThreadPoolExecutor newScheduledThreadPoolExecutor(int corePoolSize, @NotNull ThreadFactory threadFactory) {
        return register(new ScheduledThreadPoolExecutor(corePoolSize, threadFactory) {
            // задача, названная в трекере (setTaskName), заканчивается вместе со своим запуском
            @Override
            protected void afterExecute(Runnable task, Throwable failure) {
                // Skipped once the pool is shut down, so tasks that finish during shutdown end no
                // tracking entry.
                if (!isShutdown()) {
                    RestoServiceLocator.<BackgroundTaskTracker>get(BackgroundTaskTracker.class).endBackgroundTracking();
                }
            }
        });
    }

    @NotNull
    public static ExecutorService newSingleThreadExecutor(@NotNull ThreadFactory threadFactory) {
        return register(Executors.newSingleThreadExecutor(threadFactory));
    }

    /** Остановить все пулы: новые задачи не принимаются, начатые выполняются до конца. */
    public static void shutdown() {
        for (ExecutorService executor : EXECUTORS) {
            executor.shutdown();
        }
    }

    /** Ждать завершения каждого пула не дольше заданного времени; незавершившиеся прерываются. */
    public static void awaitTerminationEach(long timeoutMillis) {
        for (ExecutorService executor : EXECUTORS) {
            try {
                // The timeout applies to each pool separately. For example, three stuck pools with
                // 1000 ms make the caller wait about 3 s in total.
                if (!executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
                    LOG.warn.format("Executor %s did not terminate in %d ms, interrupting", executor, timeoutMillis);
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting. This pool and all later ones stay
                // in the list.
                Thread.currentThread().interrupt();
                return;
            }
            // Reached both by pools that terminated and by pools stopped with shutdownNow, and
            // both kinds are dropped.
            EXECUTORS.remove(executor);
        }
    }

    private static <T extends ExecutorService> T register(T executor) {
        EXECUTORS.add(executor);
        return executor;
    }
}
