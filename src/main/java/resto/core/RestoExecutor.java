package resto.core;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import resto.NamedThreadFactory;
import resto.RestoException;
import resto.core.threadpool.ActivityExecutors;
import resto.utils.log4j.RestoLogger;

/**
 * Исполнитель задач в контексте сервера: все задачи выполняются по очереди в одном потоке "RestoExecutor",
 * поэтому внутри контекста данные в памяти меняются без гонок.
 * execNow и execLater входят в контекст; execUnsafe занимает поток исполнителя, но выполняется вне контекста,
 * даже если вызвана из него (так идет старт сервера, читающий БД), а вложенный в нее execNow снова входит в контекст.
 * Вызов из потока исполнителя выполняется сразу, без постановки в очередь.
 * После {@link #shutdown()} новые задачи не принимаются.
 */
public class RestoExecutor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Задача, которая может бросить проверяемое исключение. */
    public interface UnsafeRunnable {
        void run() throws Exception;
    }

    /** Признак того, что поток сейчас выполняет задачу контекста. */
    private static final ThreadLocal<Boolean> INSIDE_CONTEXT = ThreadLocal.withInitial(() -> false);

    /** Признак того, что поток сейчас выполняет задачу исполнителя (в контексте или вне его). */
    private static final ThreadLocal<Boolean> ON_EXECUTOR = ThreadLocal.withInitial(() -> false);

    /**
     * The single daemon thread gives tasks the sequential order the context relies on. It is
     * registered in ActivityExecutors, so ActivityExecutors.shutdown also stops it.
     */
    private final ExecutorService executor = ActivityExecutors.newSingleThreadExecutor(NamedThreadFactory.singleDaemon("RestoExecutor"));

    /**
     * The flag is volatile because shutdown() may be called from any thread, and submitters read
     * it without locking.
     */
    private volatile boolean shuttingDown;

    public boolean isInsideContext() {
        return INSIDE_CONTEXT.get();
    }

    /** Поток выполняет задачу исполнителя (в контексте или вне его, как execUnsafe). */
    public boolean isOnExecutor() {
        return ON_EXECUTOR.get();
    }

    public void assertInsideContext() {
        if (!isInsideContext()) {
            throw RestoException.format("Must be called inside RestoExecutor context, current thread: %s", Thread.currentThread().getName());
        }
    }

    public void assertNotInsideContext() {
        if (isInsideContext()) {
            throw RestoException.format("Must not be called inside RestoExecutor context");
        }
    }

    /** Выполнить задачу в контексте и дождаться результата. */
    public <T> T execNow(@NotNull Supplier<T> task) {
        return call(task::get, false, true);
    }

    public void execNow(@NotNull Runnable task) {
        execNow(task, false);
    }

    /**
     * @param evenIfShuttingDown выполнить, даже если исполнитель уже останавливается
     */
    public void execNow(@NotNull Runnable task, boolean evenIfShuttingDown) {
        call(() -> {
            task.run();
            return null;
        }, evenIfShuttingDown, true);
    }

    /**
     * Выполнить в потоке исполнителя вне контекста задачу, которая может бросить проверяемое исключение;
     * оно пробрасывается вызывающему.
     */
    public <T> T execUnsafe(@NotNull Callable<T> task) {
        return call(task, false, false);
    }

    public void execUnsafe(@NotNull UnsafeRunnable task) {
        call(() -> {
            task.run();
            return null;
        }, false, false);
    }

    /** Поставить задачу в очередь, не дожидаясь выполнения; ошибка задачи пишется в журнал. */
    public void execLater(@NotNull Runnable task) {
        // The check happens before submit. A task queued earlier still runs after shutdown().
        assertAccepting(false);
        executor.submit(() -> {
            try {
                run(() -> {
                    task.run();
                    return null;
                }, true);
            } catch (Throwable e) {
                // Nobody waits on this future, so without the log the failure would be lost.
                LOG.error.format(e, "Task %s failed in RestoExecutor", task);
            }
        });
    }

    /** Перевести исполнитель в режим остановки: новые задачи больше не принимаются. */
    public void shutdown() {
        shuttingDown = true;
    }

    private <T> T call(@NotNull Callable<T> task, boolean evenIfShuttingDown, boolean inside) {
        // On the executor thread the task runs inline. Submitting and waiting on the only thread
        // would deadlock. The shutdown flag is not checked on this path.
        if (ON_EXECUTOR.get()) {
            try {
                return run(task, inside);
            } catch (Exception e) {
                throw RestoException.rethrow(e);
            }
        }
        assertAccepting(evenIfShuttingDown);
        Future<T> future = executor.submit(() -> run(task, inside));
        try {
            return future.get();
        } catch (ExecutionException e) {
            // The cause is unwrapped so callers see the task's own exception, not
            // ExecutionException.
            throw RestoException.rethrow(e.getCause());
        } catch (InterruptedException e) {
            // Cancelling with interrupt stops the task once the caller stops waiting. The
            // interrupt itself is rethrown.
            future.cancel(true);
            throw RestoException.rethrow(e);
        }
    }

    private static <T> T run(@NotNull Callable<T> task, boolean inside) throws Exception {
        // Both flags are saved and restored, not reset. A nested call, such as execNow inside
        // execUnsafe, gives back the outer state when it finishes.
        final boolean wasOnExecutor = ON_EXECUTOR.get();
        final boolean wasInside = INSIDE_CONTEXT.get();
        ON_EXECUTOR.set(true);
        INSIDE_CONTEXT.set(inside);
        try {
            return task.call();
        } finally {
            ON_EXECUTOR.set(wasOnExecutor);
            INSIDE_CONTEXT.set(wasInside);
        }
    }

    private void assertAccepting(boolean evenIfShuttingDown) {
        if (shuttingDown && !evenIfShuttingDown) {
            throw RestoException.format("RestoExecutor is shutting down");
        }
    }
}
