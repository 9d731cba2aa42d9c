package resto.util.schedule;

import org.jetbrains.annotations.NotNull;

import resto.core.threadpool.BackgroundTaskTracker;

/**
 * Задача по расписанию, выполнение которой видно среди фоновых задач.
 */
public abstract class TrackedScheduledJob implements ScheduledJob {

    @NotNull
    private final BackgroundTaskTracker tracker;

    protected TrackedScheduledJob(@NotNull BackgroundTaskTracker tracker) {
        this.tracker = tracker;
    }

    /** Выполнить задачу, отметив её как фоновую задачу текущего потока. */
    public void executeWithTracking() {
        // The same string is passed as both arguments, e.g.
        // "ThreadDumpTimeThresholdScheduledJob.execute".
        String name = getClass().getSimpleName() + ".execute";
        tracker.startBackgroundTracking(name, name);
        // Tracking is ended even if execute throws; the exception still propagates to the caller.
        try {
            execute();
        } finally {
            tracker.endBackgroundTracking();
        }
    }
}
