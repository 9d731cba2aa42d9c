/*
 * Timer task that registers each run with the BackgroundTaskTracker as SimpleClassName.run and
 * then delegates to execute.
 */
package resto.core;

import java.util.TimerTask;

import resto.core.threadpool.BackgroundTaskTracker;

/**
 * Задача таймера, выполнение которой видно среди фоновых задач; наследник реализует {@link #execute()}.
 */
public abstract class TrackedTimerTask extends TimerTask {

    @Override
    public final void run() {
        BackgroundTaskTracker tracker = RestoServiceLocator.get(BackgroundTaskTracker.class);
        String name = getClass().getSimpleName() + ".run";
        tracker.startBackgroundTracking(name, name);
        try {
            execute();
        } finally {
            // Ends tracking even when execute throws.
            tracker.endBackgroundTracking();
        }
    }

    public abstract void execute();
}
