/*
 * Periodically finds incoming requests and background-tracker threads that have run longer than
 * the threshold, and logs them together as one warning with each thread's stack trace. Reports are
 * limited to one per threshold period. lastDumpMillis is the only state kept between calls, and it
 * changes only when something is actually logged. Matching requests and tasks are collected first,
 * then appendThread formats each into a shared buffer.
 */
package resto.util.schedule;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.utils.log4j.RestoLogger;

/**
 * Пишет в журнал стеки потоков запросов и фоновых задач, которые выполняются дольше порога,
 * не чаще одного раза за порог, чтобы было видно, на чём они зависли.
 */
public class ThreadDumpTimeThresholdScheduledJob extends TrackedScheduledJob {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final BackgroundTaskTracker tracker;

    @NotNull
    private final ActivityManager activityManager;

    /**
     * Serves two purposes: the minimum age of a request or task to report, and the minimum gap
     * between two dumps.
     */
    private final long thresholdMillis;

    /**
     * Starts at 0, so the first call always passes the time gate.
     */
    private long lastDumpMillis;

    public ThreadDumpTimeThresholdScheduledJob(@NotNull BackgroundTaskTracker tracker, @NotNull ActivityManager activityManager,
                                               long thresholdMillis) {
        super(tracker);
        this.tracker = tracker;
        this.activityManager = activityManager;
        this.thresholdMillis = thresholdMillis;
    }

    @Override
    public void execute() {
        long now = System.currentTimeMillis();
        // Example with a 60000 ms threshold and a dump at 10:00:00: a call at 10:00:30 returns
        // here, and a call at 10:01:00 scans again.
        if (now - lastDumpMillis < thresholdMillis) {
            return;
        }
        // Long-polling requests are never reported, whatever their age. A request counts only when
        // it is strictly older than the threshold.
        List<RequestInfo> longRequests = activityManager.getIncomingRequests().stream()
                .filter(r -> !r.isLongPolling() && now - r.getBeginDate().getTime() > thresholdMillis)
                .collect(Collectors.toList());
        // Dead threads are dropped because their stack trace would be empty. When this job runs
        // through executeWithTracking, its own entry has just started, so it is not reported.
        Map<Thread, BackgroundTaskTracker.Task> longTasks = tracker.getTasks().entrySet().stream()
                .filter(e -> e.getKey().isAlive() && now - e.getValue().getBeginDate().getTime() > thresholdMillis)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Nothing is logged and lastDumpMillis is left unchanged, so a quiet period does not delay
        // the next dump.
        if (longRequests.isEmpty() && longTasks.isEmpty()) {
            return;
        }
        lastDumpMillis = now;
        StringBuilder dump = new StringBuilder();
        for (RequestInfo request : longRequests) {
            appendThread(dump, request.getCurrentThread(), request, now - request.getBeginDate().getTime());
        }
        longTasks.forEach((thread, task) -> appendThread(dump, thread, task, now - task.getBeginDate().getTime()));
        LOG.warn.format("%d requests and %d background tasks run longer than %d ms:%s",
                longRequests.size(), longTasks.size(), thresholdMillis, dump);
    }

    private static void appendThread(@NotNull StringBuilder dump, @NotNull Thread thread, @NotNull Object what, long durationMillis) {
        // The task or request is described by its toString. The state is read just before the
        // stack, so the two can disagree if the thread moves on in between.
        dump.append(String.format("%n%s running %d ms in thread '%s' (%s):%n", what, durationMillis, thread.getName(), thread.getState()));
        dump.append(RestoException.formatStackTraceElements("\n", thread.getStackTrace()));
    }
}
