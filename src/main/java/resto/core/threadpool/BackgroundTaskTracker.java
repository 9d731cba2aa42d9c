/*
 * Tracks which background task each thread is running. A thread registers a named task on itself,
 * replaces it with a later one, or clears it when done, and any thread can take a snapshot of all
 * current tasks. Entries are keyed by Thread in a synchronized WeakHashMap, so a thread that ends
 * without calling endBackgroundTracking does not stay reachable through the map. Start and finish
 * are logged at trace level.
 */
package resto.core.threadpool;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

/**
 * Учёт фоновых задач, выполняемых потоками сервера (таймеры, планировщик, обслуживание БД).
 */
public class BackgroundTaskTracker {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Фоновая задача потока. */
    public static final class Task {
        @NotNull
        private final String name;
        @NotNull
        private final String description;
        @NotNull
        private final Date beginDate = new Date();

        Task(@NotNull String name, @NotNull String description) {
            this.name = name;
            this.description = description;
        }

        @NotNull
        public Date getBeginDate() {
            return beginDate;
        }

        @Override
        public String toString() {
            // A name equal to its description is printed once; name "backup" with description
            // "daily db" prints "backup (daily db)".
            return name.equals(description) ? name : name + " (" + description + ")";
        }
    }

    private final Map<Thread, Task> tasks = Collections.synchronizedMap(new WeakHashMap<>());

    /** Задать имя задачи, которую сейчас выполняет поток (до конца её запуска в пуле ActivityExecutors или до следующей задачи потока). */
    public void setTaskName(@NotNull String taskName) {
        startBackgroundTracking(taskName, taskName);
    }

    public void startBackgroundTracking(@NotNull String taskName, @NotNull String description) {
        LOG.trace.format("Background task started: %s", description);
        // Replaces any earlier task of the same thread without logging that task's finish.
        tasks.put(Thread.currentThread(), new Task(taskName, description));
    }

    public void endBackgroundTracking() {
        Task task = tasks.remove(Thread.currentThread());
        if (task != null) {
            LOG.trace.format("Background task finished: %s", task);
        }
    }

    /** Текущие фоновые задачи по потокам. */
    @NotNull
    public Map<Thread, Task> getTasks() {
        // Copying iterates the synchronizedMap, which needs the map's own lock; callers then read
        // the copy without holding it.
        synchronized (tasks) {
            return new LinkedHashMap<>(tasks);
        }
    }
}
