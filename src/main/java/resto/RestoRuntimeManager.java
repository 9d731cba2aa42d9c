/*
 * Runs the server's lifecycle: startup with an optional license wait, database creation or
 * loading, background tasks, reporting of the server state, and shutdown. Startup goes from
 * startupNow or startupLater to startup, which claims the NEW state under this object's monitor.
 * Then doStartup runs doStart on the RestoExecutor, and doStart waits for a license, upgrades or
 * loads the database and starts timers. The volatile state field is shared by every thread:
 * setState changes it under the monitor and calls notifyAll. Threads blocked in startup or
 * awaitChangingState wait on that same monitor. Shutdown can be triggered directly or by the JVM
 * shutdown hook that doStart registers, and it interrupts a startup still waiting for a license.
 */
package resto;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import resto.back.employees.EmployeesAttendancesAutocloser;
import resto.back.employees.EmployeesTimer;
import resto.back.security.ConnectionResult;
import resto.back.store.recompute.service.slidingavg.CostCorrectionHelper;
import resto.back.store.recompute.service.slidingavg.CostCorrectionSettings;
import resto.chain.corporation.Corporation;
import resto.config.RegionalFeaturesHelper;
import resto.config.ServerComponent;
import resto.config.scheduler.SchedulerService;
import resto.core.MemoryLeakUtils;
import resto.core.RequestProcessingInfo;
import resto.core.RequestProcessingType;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.ActivityExecutors;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.customization.EditionManager;
import resto.db.AbstractObjectEventListener;
import resto.db.DatabaseTasksTimer;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntitiesFlushTimer;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.cleaning.events.CleanEventsTimer;
import resto.db.dbsetup.DbSetup;
import resto.db.hibernate.QueryRewriter;
import resto.db.lock.DbLockManager;
import resto.db.metadata.ClassesRegistry;
import resto.db.upgrade.UpgradeManager;
import resto.db.upgrade.XmlUpgradeHelper;
import resto.front.CafeSetup;
import resto.front.CafeState;
import resto.frontnet.cache.OrderSalesDataContainerValidator;
import resto.licensing.License;
import resto.licensing.LicenseService;
import resto.licensing.LicenseStatus;
import resto.licensing.ModuleId;
import resto.licensing.online.OnlineLicensingStatus;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.net.ServerInfoMulticaster;
import resto.replication.ChainConnectionSettings;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.replication.UocReplicationState;
import resto.replication.dao.ReplicationDao;
import resto.rpc.RestrictionsHandler;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.ServicesRegistry;
import resto.server.RuntimeContext;
import resto.server.ServerState;
import resto.server.SystemEventType;
import resto.server.SystemService;
import resto.uoc.UocService;
import resto.util.schedule.ThreadDumpTimeThresholdScheduledJob;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Listeners;
import resto.utils.Timeout;
import resto.utils.log4j.CrashLogUtil;
import resto.utils.log4j.LoggerSetupHelper;
import resto.utils.log4j.RestoJsonLayout;
import resto.utils.log4j.RestoLogSummaryCollector;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoPatternLayout;
import resto.utils.log4j.StopConsoleLoggingMode;
import resto.utils.math.BigDecimalMathStrategy;
import resto.utils.patch.PatchUtils;
import resto.utils.threaddump.ShutdownThreadDumper;
import resto.web.IntegrityChecker;
import resto.web.ServiceUnavailableException;

/**
 * Implements RuntimeManager. One instance holds the server state, the startup error and the
 * lifecycle executors, so every state change must go through this object's monitor.
 */
public class RestoRuntimeManager implements RuntimeManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Время ожидания перед повторной проверкой бизнес-лицензии (в случае если она не оплачена или просрочена). */
    public static final int LICENSE_WAIT_MILLIS = 30 * 1000;

    /**
     * Polling step in milliseconds for waitStarted: a caller re-reads the state every 5 seconds
     * until the server starts, stops or fails.
     */
    private static final long WAITING_INTERVAL = 5_000;

    /**
     * Listeners run in order of registration by shutdown after the RestoExecutor is switched to
     * shutdown mode. Startup adds the thread dump logger, the multicaster stop, the EmployeesTimer
     * cancel and the clean-events timer here.
     */
    private final Listeners<ShutdownListener> shutdownListeners = Listeners.create(ShutdownListener.class);

    /**
     * Written only inside synchronized methods, except in switchState. It is volatile so that the
     * unsynchronized readers isStarted, isStarting and isStartFailed see the latest value.
     */
    private volatile ServerState state = ServerState.NEW;

    /**
     * Set once shutdown has begun. doStartup reads it to tell a startup interrupted by shutdown
     * apart from a real startup failure.
     */
    private volatile boolean shuttingDown = false;

    /** Поток, который ждёт лицензию при запуске; остановка прерывает его ожидание. */
    private volatile Thread licenseWaitThread;

    /**
     * Hook registered with the JVM by doStart. shutdown unregisters it when it is called from any
     * other thread.
     */
    private volatile RestoShutdownThread restoShutdownThread;

    /**
     * Null until doStartup finishes successfully; it is assigned just before the state becomes
     * STARTED_SUCCESSFULLY.
     */
    private Date startTime;

    /**
     * Starts as true and is overwritten by doStart with the checkLicense argument. getState reads
     * it to decide whether a started server can be reported as waiting for a license.
     */
    private volatile boolean licenseCheckEnabled = true;

    /**
     * Holds the Throwable caught by doStartup. assertNotFailed wraps it each time a caller touches
     * a server whose state is START_FAILED.
     */
    private Throwable startError;

    /**
     * Single daemon thread named RestoScheduler. It serves scheduleAtFixedRate and scheduleOnce
     * and is shut down by shutdown, or by doStartup when startup fails.
     */
    private final ScheduledExecutorService scheduler = ActivityExecutors.newScheduledThreadPoolExecutor(1,
            NamedThreadFactory.singleDaemon("RestoScheduler"));

    private final EntityManager entityManager;

    private final RestoExecutor restoExecutor;

    private final RestoProperties restoProperties;

    private final EntitiesDatabaseSynchronizer databaseSynchronizer;

    private final ClassesRegistry classesRegistry;

    private final ThreadDumpTimeThresholdScheduledJob threadDumpJob;

    private final RestoLogSummaryCollector logSummaryCollector;

    private final DbLockManager dbLockManager;

    /**
     * Separate single-thread executor, so that slow thread dump jobs never delay the tasks on the
     * main scheduler.
     */
    private final ScheduledThreadPoolExecutor threadDumpJobExecutor;

    private ServerInfoMulticaster multicaster;

    public RestoRuntimeManager(EntityManager entityManager,
                               RestoExecutor restoExecutor,
                               RestoProperties restoProperties,
                               EntitiesDatabaseSynchronizer databaseSynchronizer,
                               ClassesRegistry classesRegistry,
                               @Nullable ThreadDumpTimeThresholdScheduledJob threadDumpJob,
                               RestoLogSummaryCollector logSummaryCollector,
                               DbLockManager dbLockManager) {
        this.entityManager = entityManager;
        this.restoExecutor = restoExecutor;
        this.restoProperties = restoProperties;
        this.databaseSynchronizer = databaseSynchronizer;
        this.classesRegistry = classesRegistry;
        this.threadDumpJob = threadDumpJob;
        this.logSummaryCollector = logSummaryCollector;
        this.dbLockManager = dbLockManager;
        // The pool is capped at one thread, so a run of the thread dump job that is still going
        // delays the next one instead of running beside it. When the job is present, it starts at
        // once and repeats every 10000 ms from the moment of construction, before any startup.
        threadDumpJobExecutor = ActivityExecutors.newScheduledThreadPoolExecutor(1,
                NamedThreadFactory.singleDaemon("ThreadDumpJob"));
        threadDumpJobExecutor.setMaximumPoolSize(1);
        if (threadDumpJob != null) {
            threadDumpJobExecutor.scheduleAtFixedRate(threadDumpJob::executeWithTracking,
                    0, 10000, TimeUnit.MILLISECONDS);
        }
        LOG.info("Product edition: " + restoProperties.getEdition());
        // The edition is published to the global EditionManager here. upgradeAndLoadData later
        // asks that manager for the DbSetup of a new database.
        EditionManager.INSTANCE.setEdition(restoProperties.getEdition());
    }

    public ServerInfoMulticaster getMulticaster()
    {
        return multicaster;
    }

    public void setMulticaster(ServerInfoMulticaster multicaster)
    {
        this.multicaster = multicaster;
    }

    /**
     * Reports the value doStart stored from its checkLicense argument, or true if startup has not
     * reached that step yet.
     */
    @Override
    public boolean isLicenseCheckEnabled() {
        return licenseCheckEnabled;
    }

    /**
     * Загрузить данные о лицензии для последующей проверки.
     * Ожидает загрузку до тех пор, пока лицензия не станет "OK".
     */
    public void loadLicenseWithWait() {
        // Создание директории хранения данных лицензий
        LicenseService.initLicenseDataPath();

        // Загрузка данных о текущем состоянии лицензирования
        boolean corrupted;
        // A failure to read the stored licensing state is not fatal. corrupted makes every pass of
        // the loop below start from CORRUPTED instead of calling loadLicenses, so the server keeps
        // waiting rather than failing.
        try {
            LicenseService.loadLicensingState();
            corrupted = false;
        } catch (RuntimeException e) {
            LOG.error.format(e, "Failed to read licensing state: ");
            corrupted = true;
        }

        boolean fetchStartupFirstOnlineLicense;
        OnlineLicensingStatus fetchLicenseStartupLastStatus;

        // Нельзя запускать сервер, пока не появится разрешенная лицензия, в том числе включая лицензию с сервиса лицензирования
        licenseWaitThread = Thread.currentThread();
        // Labelled outer loop. It is left only when the server module state, checked again after
        // the inner wait, is OK. A license that turns OK in loadLicenses but not for the server
        // module starts the whole cycle again, including the online fetch decision.
        protected_by_license:
        for (;;) {
            setState(ServerState.WAITING_LICENSE);

            // данные о лицензии
            LicenseStatus status = corrupted ? LicenseStatus.CORRUPTED : LicenseService.loadLicenses(null).getValue0();

            // Переустановка лицензии при отсутствии подписи
            LicenseService.reinstallLicenseIfSignatureIsMissing();

            // Загрузка серверной лицензии с сервиса лицензирования при старте сервера при выполнении условий
            Set<String> fetchConditions = restoProperties.getLicenseFetchOnStart();
            // && binds tighter than ||, so the fetch runs when NOT_OK is listed and the status is
            // not OK, or the exact status name is listed, or ALWAYS is listed, and in each case
            // only if NEVER is absent. Example: conditions {EXPIRED} with status EXPIRED fetch,
            // while {NOT_OK, NEVER} never fetch.
            fetchStartupFirstOnlineLicense = (fetchConditions.contains("NOT_OK") && status != LicenseStatus.OK || fetchConditions.contains(status.name()) || fetchConditions.contains("ALWAYS")) && !fetchConditions.contains("NEVER");

            LOG.info(String.format("Current license status: %s, before start license fetch mode: %s%s", status, fetchConditions, fetchStartupFirstOnlineLicense ? ", updating online license..." : ", skip online license update"));
            fetchLicenseStartupLastStatus = null;
            // Попытка обновить лицензию с сервиса лицензирования при первой загрузке
            if (fetchStartupFirstOnlineLicense) {
                // The online check installs what it receives. The result is then read back through
                // getServerModuleState instead of trusting the first status, so a rejected
                // download leaves the existing license in force.
                fetchLicenseStartupLastStatus = LicenseService.checkLicenseOnline(true).getStatus();
                status = LicenseService.getServerModuleState(false);
                if (status != LicenseStatus.OK) {
                    LicenseService.logCurrentLicense("Failed to install new license, using existing one:");
                }
            }

            // oldLicense and done carry the previous loadLicenses result into the next call. While
            // its third value is true, the per-cycle status log below is skipped.
            License oldLicense = null;
            boolean done = false;
            // если лицензия не действительная, ждём пока она будет добавлена
            while (status != LicenseStatus.OK) {
                // Ожидание, пока лицензия не загрузится, чтобы не забить логи.
                try {
                    if (!done) {
                        LOG.info(String.format("Server state: %s, license status: %s", state, status));
                    }
                    // Set on every cycle because setState ignores repeated values. This keeps the
                    // state at WAITING_LICENSE on every pass.
                    setState(ServerState.WAITING_LICENSE);
                    // Sleeps 30 s between reloads. shutdown interrupts this thread through
                    // licenseWaitThread, and the interrupt becomes the RuntimeException below,
                    // which ends startup with START_FAILED.
                    Thread.sleep(LICENSE_WAIT_MILLIS);
                } catch (InterruptedException e) {
                    throw new RuntimeException("Waiting for license interrupted. System is shutting down", e);
                }

                Triplet<LicenseStatus, License, Boolean> triplet = LicenseService.loadLicenses(oldLicense);
                status = triplet.getValue0();
                oldLicense = triplet.getValue1();
                done = triplet.getValue2();
            }

            // Перепроверка текущего состояния серверного модуля
            if (LicenseService.getServerModuleState(false) == LicenseStatus.OK) {
                break protected_by_license;
            }
        }
        // end of protected_by_license
        licenseWaitThread = null;

        // The installed license is logged unless an online fetch was attempted and returned OK.
        if (!fetchStartupFirstOnlineLicense || fetchLicenseStartupLastStatus != OnlineLicensingStatus.OK) {
            LicenseService.logCurrentLicense("Current installed license:");
        }

        // Загрузка статусов рестрикшенов (а также веб-доступа и дополнительной информации о хосте) с сервиса лицензий
        if (LicenseService.loadHostAccess()) {
            // Restriction states are loaded only when host access info was loaded; otherwise the
            // loading is skipped with a warning.
            LicenseService.loadRestrictionsState();
        } else {
            // Пока что загрузка рестрикшенов при неудачной загрузке дополнительной информации о хосте пропускается.
            LOG.warn.format("Host access info not loaded. Restrictions states loading skipped.");
        }
        LicenseService.validateStateAndClearConnectionsIfFail();

        // Runs after the license is valid. It releases the connections held for the chain
        // connector module, then any connections whose time has run out as of the current moment.
        LicenseService.releaseModuleConnections(ModuleId.RMS_CHAIN_CONNECTOR.getValue());

        LicenseService.releaseConnectionsByTimeout(new DateTime());
    }

    /**
     * Stops the server once. Under the monitor it rejects repeated or concurrent calls, marks
     * STOPPING, interrupts a pending license wait and fires SERVER_STOPPING. The heavy teardown
     * runs outside the lock, so isWorking and getState callers are not blocked. Teardown order:
     * executor mode, listeners, employee and database timers, schedulers, activity executors with
     * a grace period, then STOPPED and cache clearing.
     */
    @Override
    public void shutdown() {

        // Дополнительно проверяем на null
        synchronized (this) {
            // shuttingDown: прерванное остановкой ожидание лицензии ставит START_FAILED уже после STOPPING
            if (state == null || state == ServerState.STOPPING || state == ServerState.STOPPED || shuttingDown) {
                // shuttingDown is checked as well because an interrupted license wait sets
                // START_FAILED after STOPPING. Without it, a second call would see START_FAILED
                // and run the teardown again.
                return;
            }

            setState(ServerState.STOPPING);
            this.shuttingDown = true;
            // The field is copied to a local so that the null check and the interrupt act on the
            // same thread, even if loadLicenseWithWait clears the field in between.
            Thread waiting = licenseWaitThread;
            if (waiting != null) {
                waiting.interrupt();
            }
            dbLockManager.fireSystemEvent(SystemEventType.SERVER_STOPPING);
        }

        LOG.info("Shutting down");
        // When shutdown runs inside the hook, the JVM is already exiting and removeShutdownHook
        // would throw IllegalStateException. In any other thread, removing the hook keeps the JVM
        // from running shutdown again at exit.
        if (restoShutdownThread != null && Thread.currentThread() != restoShutdownThread) {
            Runtime.getRuntime().removeShutdownHook(restoShutdownThread);
            restoShutdownThread = null;
        }
        LOG.debug("Shutting down: switching Resto Executor to shutdown mode");
        // Switched first, before the listeners and timers are stopped.
        restoExecutor.shutdown();

        LOG.debug("Shutting down: executing shutdown listeners");

        shutdownListeners.getMulticaster().onShutdown();

        LOG.debug("Shutting down: specific threads");

        EmployeesAttendancesAutocloser.stop();

        // DatabaseTasksTimer is started and stopped inside a transaction, in both
        // startBackgroundTasks and here.
        entityManager.runTransacted(DatabaseTasksTimer.INSTANCE::stop);

        // Schedulers
        LOG.debug("Shutting down: schedulers");
        scheduler.shutdown();
        // Three separate schedulers are stopped: the local RestoScheduler, the Spring
        // taskScheduler bean from the service locator, and the Quartz scheduler. Quartz is called
        // with shutdown(false), so it does not wait for running jobs, and its failure is only
        // logged.
        RestoServiceLocator.getInstance().getService(ThreadPoolTaskScheduler.class, "taskScheduler").shutdown();
        try {
            RestoServiceLocator.<Scheduler>get(Scheduler.class).shutdown(false);
        } catch (SchedulerException e) {
            LOG.warn.format(e, "Failed to shutdown scheduler");
        }

        LOG.debug("Shutting down: other executor services");

        ActivityExecutors.shutdown();

        // Небольшая задержка, чтобы текущие потоки "успели" завершиться нормально
        sleepOnShutdown(2000);

        // The pause gives running tasks 2 s to end on their own. Each activity executor then gets
        // up to a further 2000 ms to terminate before the state becomes STOPPED.
        ActivityExecutors.awaitTerminationEach(2000);

        setState(ServerState.STOPPED);
        // Runs only after STOPPED is published. It drops the service locator, resource bundle
        // caches, internal caches and ServiceMethodCaller thread-locals, and a final 2 s pause
        // follows.
        RestoServiceLocator.shutdown();
        ResourceBundle.clearCache();
        MemoryLeakUtils.invalidateCaches();
        ServiceMethodCaller.clearAllThreadLocals();

        // Небольшая задержка, чтобы потоки "успели" завершиться нормально
        sleepOnShutdown(2000);

    }

    /**
     * An interrupt cuts the pause short and is only logged at debug level, so shutdown continues.
     */
    private static void sleepOnShutdown(long millis) {
        LOG.debug.format("Sleeping on shutdown: %d ms", millis);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            LOG.debug.format(e, "Sleep on shutdown interrupted before expected %d ms", millis);
        }
    }

    @Override
    public void addShutdownListener(ShutdownListener listener) {
        shutdownListeners.add(listener);
    }

    /**
     * Only STOPPING and STOPPED count as not working. NEW, STARTING, WAITING_LICENSE and
     * START_FAILED all return true. It reads the raw field, not the license-adjusted getState.
     */
    @Override
    public synchronized boolean isWorking() {
        return (state != ServerState.STOPPED && state != ServerState.STOPPING);
    }

    public synchronized boolean isStopped() {
        return (state == ServerState.STOPPED);
    }

    /** Запустить систему. */
    @Override
    public void startupLater(boolean checkLicense) {
        // Returns without waiting: doStartup is handed to restoExecutor.execLater, and a startup
        // already in progress is left alone.
        startup(false, checkLicense);
    }

    public void startupNow(boolean checkLicense) {
        startup(true, checkLicense);
        // startup can return without an exception even after doStartup failed, so the failure is
        // checked again here and rethrown from startError.
        assertNotFailed();
    }

    /**
     * Проверяет, что система запущена.
     * Если нет, запускает её либо выбрасывает {@link resto.web.ServiceUnavailableException}.
     */
    @Override
    public void assertStarted(RequestProcessingInfo request) {
        // Decides from the state whether a request may go on. NEW falls through to startupNow. In
        // WAITING_LICENSE a license that is still not OK rejects a request that requires a
        // license, with LICENSE_EXPIRED or WAITING_LICENSE, and lets other requests through
        // without startup. In STARTING, a needed upgrade rejects with DB_UPGRADING; otherwise the
        // request type decides. Example: in STARTING with REJECT_WHILE_STARTING the request gets
        // SERVER_STARTING_UP.
        ConnectionResult result = ConnectionResult.SUCCESS;
        boolean processEarly = false;

        // Read once through getState, so a started server with a broken license is handled as
        // WAITING_LICENSE, and all branches and the exception see the same value.
        ServerState localState = getState();
        if (localState == ServerState.NEW) {
            // Запускаемся сразу же
        } else if (localState == ServerState.WAITING_LICENSE) {

            // Дополнительная проверка лицензии
            LicenseStatus licenseStatus = LicenseService.getServerModuleState(true);
            if (licenseStatus != LicenseStatus.OK) {
                if (request.isLicenseRequired()) {
                    result = (licenseStatus == LicenseStatus.EXPIRED)
                                ? ConnectionResult.LICENSE_EXPIRED
                                : ConnectionResult.WAITING_LICENSE;
                } else {
                    processEarly = true;
                }
            }

        } else if (localState == ServerState.STARTING) {

            // Если требуется обновление БД, отклоняем запрос
            final UpgradeManager upgradeManager = RestoServiceLocator.get(UpgradeManager.class);
            if (upgradeManager.isUpgradeNeeded()) {
                result = ConnectionResult.DB_UPGRADING;
            } else {
                RequestProcessingType processingType = request.getProcessingType();
                if (processingType == RequestProcessingType.PROCESS_WHILE_STARTING) {
                    processEarly = true;
                } else if (processingType == RequestProcessingType.REJECT_WHILE_STARTING) {
                    result = ConnectionResult.SERVER_STARTING_UP;
                }
            }

        }

        if (result == ConnectionResult.SUCCESS) {
            if (!processEarly) {
                // For other states this blocks until an ongoing startup ends, or returns at once
                // when the server is already started or stopped.
                startupNow(true);
            }
        } else {
            throw new ServiceUnavailableException(localState, result);
        }
    }

    /** Запустить систему. */
    private void startup(boolean wait, boolean checkLicense) {
        // Under the monitor, exactly one caller can move the state from NEW to STARTING; every
        // other caller either returns or, with wait set, blocks. Example: a second startupNow
        // during STARTING skips the first check, since wait is true. It then waits until setState
        // leaves STARTING, WAITING_LICENSE and EMERGENCY.
        synchronized (this) {
            assertNotFailed();
            // Without wait, an ongoing startup or license wait counts as started, so startupLater
            // never blocks.
            if (state == ServerState.STARTED_SUCCESSFULLY ||
                    (state == ServerState.STARTING || state == ServerState.WAITING_LICENSE) && !wait) {
                return; // система уже запущена
            }
            if (getState() != ServerState.NEW) {
                if (wait) {
                    // ждем окончания выполнения startup
                    while (state == ServerState.STARTING || state == ServerState.WAITING_LICENSE || state == ServerState.EMERGENCY) {
                        try {
                            // wait() releases the monitor, so setState can run on the startup
                            // thread and wake this caller through notifyAll.
                            wait();
                        } catch (InterruptedException e) {
                            throw RestoException.rethrow(e);
                        }
                    }
                }
                return;
            }
            // STARTING is set before the lock is released. Concurrent callers therefore see
            // startup as taken, while doStartup itself runs outside the lock.
            setState(ServerState.STARTING);
            assertNotFailed();
        }
        Runnable r = () -> doStartup(checkLicense);
        if (wait) {
            // With wait the startup task runs through execNow; otherwise it is queued with
            // execLater.
            restoExecutor.execNow(r);
        } else {
            restoExecutor.execLater(r);
        }
    }

    /**
     * Runs doStart and turns its outcome into STARTED_SUCCESSFULLY or START_FAILED. The Throwable
     * is kept and a SERVER_START_FAILED event is fired with every cause message joined by ": ".
     * Background tasks that need a running server start only after success.
     */
    private void doStartup(boolean checkLicense) {
        assertNotFailed();
        LOG.info("Starting iikoServer " + Version.getCurrentVersion().getFullVersion());

        // Registered before anything else, so a thread dump is logged on every later shutdown,
        // even when startup fails part way.
        addShutdownListener(() -> ShutdownThreadDumper.logThreadDump(
                restoProperties.isThreadDumpShowLocks(),
                restoProperties.isThreadDumpShowOsStats()
        ));

        // The multicaster starts only when neither the multicaster nor background tasks are
        // disabled in the properties.
        if (!restoProperties.isDisableMulticaster() && !restoProperties.isDisableBackgroundTasks()) {
            startMulticaster();
        }

        boolean started = false;
        try {
            restoExecutor.execUnsafe(() -> doStart(checkLicense));
            this.startTime = new Date();
            setState(ServerState.STARTED_SUCCESSFULLY);
            started = true;
            LOG.info(logSummaryCollector.getSummaryString());
        } catch (Throwable e) {
            // Any Throwable from doStart lands here, including a license wait interrupted by
            // shutdown. The return still runs the finally block first.
            setState(ServerState.START_FAILED);
            LOG.error.format(e, "Failed to start");

            dbLockManager.fireSystemEvent(SystemEventType.SERVER_START_FAILED, RestoException.getAllCausesMessage(": ", e));

            this.startError = e;
            return;
        } finally {
            ServerState currState = getState();
            // Skipped while shutting down, because shutdown then owns the teardown. The error log
            // fires only when the state is something other than START_FAILED at this point.
            if (!started && !shuttingDown) {
                if (currState != ServerState.START_FAILED) {
                   LOG.error.format("Unexpected server state: %s", currState);
                }
                RuntimeContext.getRuntimeContext().onStartupFailed();
                scheduler.shutdown();
            }
            // Startup logging is turned off whether startup succeeded or not. Console logging is
            // turned off too when STARTUP is among the configured stop modes.
            LoggerSetupHelper.disableStartupLogging();
            if (restoProperties.getStopConsoleLoggingMode().contains(StopConsoleLoggingMode.STARTUP.name())) {
                LoggerSetupHelper.disableConsoleLogging(StopConsoleLoggingMode.STARTUP.name());
            }
        }
        // Reached only on success, because the catch block returns.
        if (started) {
            startBackgroundTasksAfterServerStarted();
        }

    }

    /**
     * Throws on START_FAILED so that no later startup call runs on a half-initialized server. The
     * stored startError is the cause.
     */
    private void assertNotFailed() {
        if (getState() == ServerState.START_FAILED) {
            throw RestoException.wrap(startError).format("System startup failed.");
        }
    }

    /**
     * Does the actual startup in order: shutdown hook, patch and integrity logging, service
     * registration, license wait, database creation or upgrade and load, background tasks, the
     * startup flush, then restrictions and the timing log. A failure in any step ends the whole
     * startup and is handled by doStartup. The finally block still enables filtered logging and
     * logs skipped DDL statements when the database step fails.
     */
    private void doStart(boolean checkLicense) {
        // Хук для аккуратной остановки при завершении JVM
        restoShutdownThread = newRestoShutdownThread();
        // Registered before the license wait, so a JVM exit during that wait runs shutdown, which
        // interrupts the waiting thread.
        Runtime.getRuntime().addShutdownHook(restoShutdownThread);

        long t0 = System.nanoTime();

        // Записывание в лог всех патчей
        PatchUtils.logPatchComments();

        File deploymentDir = RuntimeContext.getRuntimeContext().getExplodedPath();
        IntegrityChecker.validateHashSumsIfPossible(deploymentDir, getProperties().getWebInfLibJarFilesAllowed());

        if (restoProperties.isStartupJvmCrashLogEnabled()) {
            CrashLogUtil.tryLogRecentCrashes(restoProperties.getStartupJvmCrashLogFormat());
        }

        // Services are registered only when the runtime context needs to load the database.
        boolean enableScanStuff = RuntimeContext.getRuntimeContext().needsLoadDatabase();
        if (enableScanStuff) {
            ServicesRegistry.INSTANCE.registerAllServices();
        }

        // Загрузка лицензии, если включена проверка лицензии
        this.licenseCheckEnabled = checkLicense;
        // loadLicenseWithWait leaves the state at WAITING_LICENSE, so STARTING is set again right
        // after it returns.
        if (this.licenseCheckEnabled) {
            loadLicenseWithWait();
        }

        // Лицензия загрузилась, можно продолжать загрузку.

        setState(ServerState.STARTING);
        try {
            // Only a context that uses a database runs the schema creation or upgrade, the
            // QueryRewriter reload and the data loading in a transaction.
            if (RuntimeContext.getRuntimeContext().usesDatabase()) {
                // Создание или обновление структуры БД
                RestoServiceLocator.<UpgradeManager>get(UpgradeManager.class).createOrUpgradeDatabase();

                // Инициализации компонентов, и сервисов и загрузка бд
                RestoServiceLocator.<QueryRewriter>get(QueryRewriter.class).reload();
                // checkLicense is passed on as skipExprTimeSecurityCheck.
                entityManager.runTransacted(() -> upgradeAndLoadData(RuntimeContext.getRuntimeContext(), checkLicense));
            }

            if (!restoProperties.isDisableBackgroundTasks()) {
                startBackgroundTasks();
            }

            // Дожидаемся, когда flush, делаемый в процессе старта, закончится.
            waitUntilStartupFlushed();

            SystemService.runServerFullGcOnStartup();

            // Проверка наличия неизвестных таблиц
            RestoServiceLocator.<UpgradeManager>get(UpgradeManager.class).logCustomTables();

        } finally {
            LoggerSetupHelper.enableFilteredLogging();

            // Логирование сводки по пропущенным DDL, если они имеются
            RestoServiceLocator.<UpgradeManager>get(UpgradeManager.class).logSkippedDdls();
        }

        // Инициализация сервиса ограничений
        RestrictionsHandler.INSTANCE.initialize();

        // Замер загрузки сервиса
        long t1 = System.nanoTime();
        // The elapsed nanoseconds are divided by NANOS_PER_MILLI and formatted by
        // formatDurationHMS, which takes milliseconds. Example: 83 500 000 000 ns gives 83500,
        // shown as 00:01:23.500.
        long serverStartedSec = (t1 - t0) / DateUtils.NANOS_PER_MILLI;
        String startInfo = String.format("iikoServer %s successfully started in %s sec.",
                Version.getCurrentVersion().getFullVersion(), DurationFormatUtils.formatDurationHMS(serverStartedSec));
        dbLockManager.fireSystemEvent(SystemEventType.SERVER_STARTED, startInfo);

        // Отобразить время запуска сервера
        if (LOG.isInfoEnabled()) {
            LOG.info("===============================================================================================");
            LOG.info(startInfo);
            LOG.info("===============================================================================================");
        }
    }

    /**
     * Обновление / загрузка изначальных данных.
     *
     * @param rtCtx  контекст выполнения
     */
    private void upgradeAndLoadData(RuntimeContext rtCtx, boolean skipExprTimeSecurityCheck) {
        // needLoadData is false when a fresh database was just created or the context needs no
        // database load. That branch fills an empty database with initial entities instead of
        // loading existing data.
        boolean needLoadData = !RestoServiceLocator.<UpgradeManager>get(UpgradeManager.class).isFreshDBCreated() && rtCtx.needsLoadDatabase();
        if (!needLoadData) {
            LOG.info("Initializing new db");
            // A new database gets a fresh server instance, and replication state objects under the
            // predefined ids.
            new ServerInstance(Guid.next()).save();

            // Создание состояния репликации для предопределённого id.
            new ChainConnectionSettings(PredefinedGuids.CHAIN_CONNECTION_SETTINGS.getId()).save();
            new UocReplicationState(PredefinedGuids.UOC_REPLICATION_STATE.getId()).save();

            // CafeSetup and DbSetup get the negation of skipExprTimeSecurityCheck. Example:
            // doStart with checkLicense true passes false to both.
            new CafeSetup(Guid.next(), !skipExprTimeSecurityCheck);
            new CafeState(Guid.next());
            // The period start date is set before finishLoadData marks the data as loaded.
            entityManager.initPeriodStartDate();
            entityManager.finishLoadData();

            DbSetup dbSetup = EditionManager.INSTANCE.current().getDbSetup();
            dbSetup.setup(!skipExprTimeSecurityCheck);

            RegionalFeaturesHelper.applyAndLog("new database");
        } else {
            LOG.info("Loading existing db");
            entityManager.loadData();

            boolean applyOnStartup = restoProperties.isApplyRegionalFeaturesOnStartup();
            boolean developerSandbox = LicenseService.isDeveloperSandboxMode();
            String reason = String.format("apply-regional-features-on-startup=%s%s",
                    applyOnStartup, (applyOnStartup && developerSandbox) ? " but developer sandbox mode enabled" : "");
            // Regional features are applied only when the property is on and developer sandbox
            // mode is off; otherwise they are only validated. Example: property on and sandbox on
            // gives the reason "apply-regional-features-on-startup=true but developer sandbox mode
            // enabled", and validation.
            if (applyOnStartup && !developerSandbox) {
                RegionalFeaturesHelper.applyAndLog(reason);
            } else {
                RegionalFeaturesHelper.validateAndLog(reason);
            }
        }
        // Выставление точности округления денежной стратегии DecimalUtils
        DecimalUtils.getDynamicMathMoneyStrategy().initialize(() -> new BigDecimalMathStrategy(
                entityManager.<Corporation>getSingleton(Corporation.class).getMoneyPrecision()));

        LOG.info("Execution flush after data loading...");
        // The created or loaded data is flushed before the installation id check and before
        // components initialize.
        databaseSynchronizer.flushOnStartup();
        LOG.info("Flush after data loading successful");

        // Установка installation id после загрузки данных
        setInstallationIdIfNeeded();

        // Every ServerComponent bean is initialized in turn. An exception from any of them ends
        // startup.
        if (rtCtx.needsLoadDatabase()) {
            Map<String, ServerComponent> componentMap = RestoServiceLocator.getInstance().getServices(ServerComponent.class);
            for (ServerComponent component : componentMap.values()) {
                String componentName = component.getClass().getSimpleName();
                LOG.info(String.format("Initializing component %s", componentName));

                component.initialize();

                LOG.info(String.format("Initializing component %s completed", componentName));
            }
        }

        // Если БД свежая и мы загрузили исходные данные, она уже актуальна,
        // и все последующие проверки теряют смысл.
        if (needLoadData) {
            // Выполняется после загрузки всех данных
            RestoServiceLocator.<UpgradeManager>get(UpgradeManager.class).runUpgradeScriptsAfterServerInitialization();

            // Дополнительная проверка соответствия между сущностями
            entityManager.validateAllEntities();

            if (restoProperties.isDbValidationGroupSourceOrderOnStartupEnabled()) {
                OrderSalesDataContainerValidator.validateGroupSourceOrderInDb();
            }

            if (restoProperties.isReserializeEntitiesXml()) {
                XmlUpgradeHelper.reserializeEntitiesXml();
            }

            // Валидация данных в БД после upgrade
            RestoServiceLocator.<UpgradeManager>get(UpgradeManager.class).assertDatabaseIsUpToDate();

        }

    }

    /**
     * Assign InstallationId if it is Empty
     */
    private void setInstallationIdIfNeeded() {
        // Runs in its own transaction. It replaces the current node's installation id only when it
        // equals Guid.EMPTY, so an id that is already set is never overwritten.
        entityManager.runTransacted(() -> {
            ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
            ServerNode node = replicationDao.getServerInstance().getCurrentNode();
            if (Guid.EMPTY.equals(node.getInstallationId())) {
                Guid newInstallationId = Guid.next();
                LOG.info(String.format("Assigning new installationId %s to %s", newInstallationId, node));
                node.setInstallationId(newInstallationId);
            }
        });
    }

    /**
     * Выполняет flush изменений, сделанных в процессе старта.
     */
    private void waitUntilStartupFlushed() {
        LOG.info("Flushing all changes made by startup tasks...");
        try {
            // A failure is tolerated only when startup-with-flush-error-allowed is true. Otherwise
            // it is wrapped and rethrown, and doStartup then marks the start as failed.
            databaseSynchronizer.flushOnStartup();
            LOG.info("Startup flush successful");
        } catch (RuntimeException e) {
            if (restoProperties.isStartupWithFlushErrorAllowed()) {
                LOG.warn.format(e, "Startup flush failed but startup-with-flush-error-allowed=true, continuing...");
            } else {
                throw RestoException.wrap(e).format("Startup flush failed and startup-with-flush-error-allowed=false. Stopping server...");
            }
        }
    }

    private void startBackgroundTasks() {
        // The first EmployeesTimer run comes 60 000 ms after startup, then one every 600 000 ms,
        // that is 10 minutes. The shutdown listener cancels it with false, so a run in progress is
        // not interrupted.
        ScheduledFuture<?> future = scheduleAtFixedRate(new EmployeesTimer(), 60*1000, 10*60*1000);
        addShutdownListener(() -> future.cancel(false));

        entityManager.runTransacted(DatabaseTasksTimer.INSTANCE::start);

        // The cost correction method is applied once now and again each time a
        // CostCorrectionSettings entity is updated, through the listener below.
        CostCorrectionHelper.applyCostCorrectionMethod();

        entityManager.addListener(CostCorrectionSettings.class, new AbstractObjectEventListener<CostCorrectionSettings>() {
            @Override
            public void onUpdated(CostCorrectionSettings entity) {
                CostCorrectionHelper.applyCostCorrectionMethod();
            }
        });
        CleanEventsTimer cleanEventsTimer = CleanEventsTimer.getSingleton();
        // The clean-events timer is registered as a shutdown listener before its first cleaning is
        // scheduled.
        addShutdownListener(cleanEventsTimer);
        cleanEventsTimer.scheduleNextCleaning();
    }

    private void startBackgroundTasksAfterServerStarted() {
        // Start scheduled jobs
        RestoServiceLocator.<SchedulerService>get(SchedulerService.class).start();

        // The registration is queued on the single RestoScheduler thread with zero delay. It runs
        // after startup returns instead of on the startup thread, and is tagged in
        // BackgroundTaskTracker with its task name.
        scheduleOnce(() -> {
            RestoServiceLocator.<BackgroundTaskTracker>get(BackgroundTaskTracker.class)
                    .setTaskName("UocService.registerInUoc");
            RestoServiceLocator.<UocService>get(UocService.class).registerInUoc();
        }, 0, TimeUnit.MINUTES);

        // The attendance autocloser starts in a transaction unless background tasks are disabled.
        // shutdown stops it unconditionally.
        if (!restoProperties.isDisableBackgroundTasks()) {
            entityManager.runTransacted(EmployeesAttendancesAutocloser::start);
        }

        // The flush timer is started through execUnsafe, as doStart is.
        restoExecutor.execUnsafe(() -> RestoServiceLocator.<EntitiesFlushTimer>get(EntitiesFlushTimer.class).start());
    }

    private void startMulticaster() {
        try
        {
            // A missing multicaster, set through setMulticaster before startup, is logged and
            // skipped. Start errors are also only logged, so startup goes on without it.
            if(multicaster == null)
            {
                LOG.error.format("ServerInfoMulticaster is not specified");
                return;
            }
            multicaster.start();
            // The stop listener is added only after a successful start.
            addShutdownListener(multicaster::stop);
        }
        catch(Exception e)
        {
            LOG.error.format(e, "Can't start ServerInfoMulticaster");
        }
    }

    /**
     * Throws once isWorking reports STOPPING or STOPPED.
     */
    @Override
    public void assertWorking() {
        if (!isWorking()) {
            throw RestoException.format("System is shutting down");
        }
    }

    public Date getStartTime() {
        return this.startTime;
    }

    private synchronized void setState(ServerState state) {
        // Repeating the current state does nothing: no notify and no log.
        if (this.state == state) {
            return;
        }
        this.state = state;
        // Wakes every thread waiting on this monitor, as startup does with wait().
        notifyAll();

        // The started flag of both log layouts is refreshed on every state change, so it turns off
        // again on STOPPING.
        LOG.info("Server state is " + state);

        //Отображаем признак работающего сервера в логах
        RestoPatternLayout.setServerStarted(isStarted());
        RestoJsonLayout.setServerStarted(isStarted());
    }

    /**
     * Only STARTED_SUCCESSFULLY and EMERGENCY can be swapped here, in either direction. Any other
     * pair throws a displayable error naming both states. The field is assigned directly rather
     * than through setState.
     */
    public void switchState(ServerState to) {
        if (this.state == ServerState.EMERGENCY && to == ServerState.STARTED_SUCCESSFULLY) {
            this.state = ServerState.STARTED_SUCCESSFULLY;
        } else if (this.state == ServerState.STARTED_SUCCESSFULLY && to == ServerState.EMERGENCY) {
            this.state = ServerState.EMERGENCY;
        } else {
            throw DisplayableException.error(RestoServerErrors.TransitionFromOneStateToUnacceptable, state, to);
        }
    }

    /**
     * Used by startup and assertStarted as well as external callers. The stored state is unchanged
     * when a started server is reported as WAITING_LICENSE; only the value returned differs.
     */
    @Override
    public synchronized ServerState getState() {
        // Если у запущенного сервера лицензия недействительна или заблокирована демо-ограничением,
        // сообщаем об ожидании лицензии
        if (licenseCheckEnabled && state == ServerState.STARTED_SUCCESSFULLY) {
            if ((LicenseService.getServerModuleState(true) != LicenseStatus.OK)
             || LicenseService.isServerModuleLockedByDemoRestriction()) {
                return ServerState.WAITING_LICENSE;
            }
        }

        return state;
    }

    public Throwable getStartError() {
        return startError;
    }

    public boolean isStarting() {
        return this.state == ServerState.STARTING;
    }

    @Override
    public boolean isStarted() {
        return this.state == ServerState.STARTED_SUCCESSFULLY;
    }

    public boolean waitStarted() {
        // Inside the RestoExecutor context this returns true at once without looking at the state.
        if(RestoServiceLocator.<RestoExecutor>get(RestoExecutor.class).isInsideContext()) {
            return true;
        }

        // Polls every 5 s and returns false when the server is stopping, stopped or failed to
        // start. An interrupt is rethrown.
        while (!isStarted()) {
            if (!isWorking()) {
                return false;
            }
            if(isStartFailed()) {
                return false;
            }

            try {
                Thread.sleep(WAITING_INTERVAL);
            } catch (InterruptedException e) {
                throw RestoException.rethrow(e);
            }
        }
        return true;
    }

    /**
     * Wait for the server state to become desiredState. If it does not become the desired state after timeoutMs
     * throw an exception.
     *
     * @param desiredState Server state to wait for
     * @param timeoutMs    Milliseconds to wait for the desired server state
     *
     * @throws InterruptedException     In case the current thread was interrupted unexpectedly, to termination the
     *                                  waiting early
     */
    @GuardedBy("this")
    public void awaitChangingState(ServerState desiredState, long timeoutMs) throws InterruptedException {
        Timeout timeout = new Timeout(timeoutMs);
        // The loop holds this monitor, so setState cannot change the state between the check and
        // the wait. After each timeout.waitOn call the state is checked again, and the exception
        // is thrown once timeout.occured() reports the deadline passed.
        synchronized (this) {
            while (state != desiredState) {
                timeout.waitOn(this, 100);

                if (timeout.occured()) {
                    throw RestoException.format("Couldn't wait up for the transition to the desired server state %s in %d ms.",
                                                desiredState,
                                                timeoutMs);
                }
            }
        }
    }

    public boolean isStartFailed() {
        return this.state == ServerState.START_FAILED;
    }

    @Override
    public String getCompanyName() {
        // Until the server has started, a localized unknown-company text is returned instead of
        // the CafeSetup name.
        return isStarted() ? CafeSetup.getCompanyName() :
                LocalizationUtil.getMessage(RestoServerResources.CompanyNameIsUnknown);
    }

    /**
     * Delay and period are taken as milliseconds.
     */
    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period) {
        return scheduleAtFixedRate(command, initialDelay, period, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        // Tasks run one at a time on the single RestoScheduler thread, so a long task delays every
        // other task scheduled here.
        return scheduler.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    public ScheduledFuture<?> scheduleOnce(Runnable command, long initialDelay, TimeUnit unit) {
        return scheduler.schedule(command, initialDelay, unit);
    }

    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    public RuntimeContext getRuntimeContext() {
        return RuntimeContext.getRuntimeContext();
    }

    @Override
    public RestoProperties getProperties() {
        return restoProperties;
    }


    public boolean canPropertyChangeOnline(@NotNull String name) {
        return RestoProperties.canPropertyChangeOnline(name);
    }

    public void setPropertyOnline(@NotNull String name, @NotNull String value) {
        getProperties().setPropertyOnline(name, value);
    }

    public void setClientPeriodStartDate(Date periodStartDate) {
        RestoServiceLocator.<EntityManager>get(EntityManager.class).runTransacted(() -> {
            CafeSetup cs = CafeSetup.getCafe();
            cs.setPeriodStartDate(periodStartDate);
        });
    }

    /**
     * Builds the thread that doStart registers as a JVM shutdown hook.
     */
    @NotNull
    public RestoShutdownThread newRestoShutdownThread() {
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        // getThreadGroup returns null for a terminated thread, so the name then reads "Resto
        // shutdown thread for null".
        String tgName = tg == null ? "null" : tg.getName();
        return new RestoShutdownThread(String.format("Resto shutdown thread for %s", tgName));
    }

    /**
     * Inner, not static, so that run can reach the enclosing manager. shutdown compares the
     * current thread with this instance to avoid removing the hook from inside it.
     */
    public class RestoShutdownThread extends Thread {

        RestoShutdownThread(@NotNull String name) {
            super(name);
        }

        /**
         * Delegates to the outer shutdown, whose guard returns at once if shutdown has already
         * begun or finished.
         */
        @Override
        public void run() {
            RestoRuntimeManager.this.shutdown();
        }
    }
}
