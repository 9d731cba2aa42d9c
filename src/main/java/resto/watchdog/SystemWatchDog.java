/*
 * Runs a list of check processors on a fixed schedule and passes each result to every registered
 * listener. The initialize method schedules performAllChecks through RuntimeManager. Each run
 * polls the processors in list order, reports thrown exceptions and failed self-diagnostic results
 * as internal-error results, and then records the highest severity seen and the time of the run.
 * Processors and listeners are injected through setters and must be set before the first run.
 * Query methods read each processor's last or per-user result on demand and never trigger a check.
 */
package resto.watchdog;

import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.ConstructorWithoutArgs;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Сторожевой пес, периодически выполняющий проверки процессоров
 * и рассылающий их результаты слушателям.
 */
public class SystemWatchDog implements ServerComponent {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Serves as both the initial delay and the period of the schedule. The first check therefore
     * runs about 10 seconds after initialize, and later checks follow every 10 seconds.
     */
    public static final int POLL_PERIOD_MS = 10000;

    /**
     * The constructor overwrites this initializer with null. Calling getProcessors or running a
     * check before setProcessors would therefore fail.
     */
    @NotNull
    private List<WatchDogMessageProcessor> processors = new ArrayList<>();

    /**
     * Таймер периодического выполнения проверок.
     */
    @Nullable
    private ScheduledFuture watchDogTimer;

    /**
     * Stays null until the first run completes. After that it holds at least NORMAL, because each
     * run starts from NORMAL.
     */
    @Nullable
    private ProblemSeverity maxSeverity;

    @NotNull
    private Collection<SystemWatchDogListener> listeners;

    /**
     * Дата последнего выполнения проверки всех процессоров.
     */
    @Nullable
    private Date lastCheckPerformed;

    @ConstructorWithoutArgs
    public SystemWatchDog() {
        processors = null;
        listeners = null;
    }

    @Override
    public void initialize() {
        // Cancelling any existing schedule means a repeated call to initialize leaves only one
        // schedule active. Passing false lets a check that is already running finish.
        if (watchDogTimer != null) {
            watchDogTimer.cancel(false);
        }
        watchDogTimer = RestoServiceLocator.get(RuntimeManager.class).scheduleAtFixedRate(() -> {
            RestoServiceLocator.get(BackgroundTaskTracker.class).setTaskName("SystemWatchDog.performAllChecks");
            if (RestoServiceLocator.get(RuntimeManager.class).isWorking()) {
                performAllChecks();
            } else {
                // Once the runtime stops working, the task cancels its own future. The field is
                // read when the task runs, not when it is created, so it refers to the future
                // assigned above.
                watchDogTimer.cancel(false);
            }
        }, POLL_PERIOD_MS, POLL_PERIOD_MS);
    }

    @NotNull
    public List<WatchDogMessageProcessor> getProcessors() {
        return processors;
    }

    public void setProcessors(@NotNull List<WatchDogMessageProcessor> processors) {
        this.processors = processors;
    }

    public void setListeners(@NotNull Collection<SystemWatchDogListener> listeners) {
        this.listeners = listeners;
    }

    private void performAllChecks() {
        ProblemSeverity newMaxSeverity = ProblemSeverity.NORMAL;
        for (WatchDogMessageProcessor processor : processors) {
            // пока сервер запускается, выполняются только чекеры, которые это допускают
            if (RestoServiceLocator.get(RuntimeManager.class).isStarted() || processor.canRunWhileStarting()) {
                RestoServiceLocator.get(BackgroundTaskTracker.class)
                        .setTaskName(processor.getCheckerId() + ".performCheck");
                // The result stays null if the processor threw an exception or returned null. In
                // either case nothing more is sent for that processor on this run.
                CheckResult result = null;
                try {
                    result = processor.performCheck();
                } catch (Throwable e) {
                    LOG.warn.format(e, "Watch dog task failed: %s", processor);
                    fireInternalError(processor, e);
                }

                if (result != null) {
                    // A failed self-diagnostic result reaches listeners twice: once as an internal
                    // error and once as its own result.
                    if (!result.isSuccess() && (processor instanceof SelfDiagnosticWatchDogMessageProcessor)) {
                        fireInternalError(processor, result.getMessage());
                    }

                    // Catching here lets the loop continue with the remaining processors when a
                    // listener throws. In that case, listeners after the failing one miss this
                    // result, and its severity is not counted, because the max step comes after
                    // delivery.
                    try {
                        fireWatchDogResultReceived(result);
                        // Compares the two values by their natural ordering and keeps the larger
                        // one. Severities sent through fireInternalError are never counted here.
                        newMaxSeverity = Ordering.natural().max(newMaxSeverity, result.getSeverity());
                    } catch (Throwable e) {
                        LOG.warn.format(e, "Cannot send watch dog '%s' task result '%s'", processor, result);
                    }
                }
            }
        }

        // Both values are set only once the whole loop ends, so readers see the previous run's
        // values while a check is in progress.
        setMaxSeverity(newMaxSeverity);
        setLastCheckPerformed(new Date());
    }

    private void fireInternalError(@NotNull WatchDogMessageProcessor processor, @NotNull Throwable e) {
        fireInternalError(processor, e.getMessage());
    }

    /**
     * Wraps the message as "message (processor)", for example "timeout (MyChecker)". A null
     * message prints as "null". The fixed checker id lets listeners tell internal errors apart
     * from real check results.
     */
    private void fireInternalError(@NotNull WatchDogMessageProcessor processor, @Nullable String message) {
        CheckResult checkResult = new CheckResult(ProblemSeverity.ERROR,
                LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_INTERNAL_ERROR,
                        String.format("%s (%s)", message, processor)));
        checkResult.setCheckerId("InternalCheckerSystemError");
        fireWatchDogResultReceived(checkResult);
    }

    /**
     * Calls listeners in collection order. An exception from a listener propagates to the caller
     * and skips the remaining listeners.
     */
    private void fireWatchDogResultReceived(CheckResult checkResult) {
        for (SystemWatchDogListener listener : listeners) {
            listener.fireNewResultReceived(checkResult);
        }
    }

    /**
     * The synchronized accessors make the values written by the scheduler thread visible to the
     * threads that read them.
     */
    public synchronized ProblemSeverity getMaxSeverity() {
        return maxSeverity;
    }

    protected synchronized void setMaxSeverity(ProblemSeverity maxSeverity) {
        this.maxSeverity = maxSeverity;
    }

    @Nullable
    public synchronized Date getLastCheckPerformed() {
        return lastCheckPerformed;
    }

    protected synchronized void setLastCheckPerformed(@NotNull Date lastCheckPerformed) {
        this.lastCheckPerformed = DateUtils.copyDate(lastCheckPerformed);
    }

    /**
     * Uses the current time and returns the first non-success result in processor order. It
     * returns SUCCESS when no processor has a pending problem for this user.
     */
    @NotNull
    public CheckResult getNextResultForUser(User user) {
        for (WatchDogMessageProcessor processor : processors) {
            CheckResult checkResult = processor.getNextResultForUser(user, new Date());
            if ((checkResult != null) && !checkResult.isSuccess()) {
                return checkResult;
            }
        }

        return CheckResult.SUCCESS;
    }

    /**
     * Holds one entry per processor, in processor order. An entry is null for any processor that
     * has no last result yet.
     */
    @NotNull
    public Collection<CheckResult> getLastCheckResults() {
        return getProcessors().stream().map(WatchDogMessageProcessor::getLastResult).collect(Collectors.toList());
    }

    @NotNull
    public Collection<CheckResult> getNotSucceedResults() {
        return getLastCheckResults().stream().filter(Objects::nonNull).filter(c -> !c.isSuccess()).collect(Collectors.toList());
    }

    /**
     * Joins the messages of the failed results with the separator, for example "A" and "B" with ",
     * " giving "A, B". It returns null instead of an empty string, including when the single
     * failure has an empty message.
     */
    @Nullable
    public String getAllErrorMessages(String separator) {
        String result = getNotSucceedResults().stream().map(CheckResult::getMessage).collect(Collectors.joining(separator));
        return result.isEmpty() ? null : result;
    }
}
