/*
 * Maintains Quartz triggers that start replication on a non-chain server. For each config, a
 * config-and-mode trigger group can hold one periodic SimpleTrigger and numbered daily
 * CronTriggers, and outgoing configs also get a forced-replication checker trigger in one shared
 * group. recreateScheduleTasksIfNeeded compares the config's schedule, department-specific
 * settings and mode with deep-cloned copies cached from the last call, and rebuilds only the
 * trigger kinds that differ. initialize starts a thread that waits for server start, then
 * registers a session-close listener, schedules every config and installs a shutdown hook that
 * unschedules all. The scheduler, entity manager, replicator and both job details must be set
 * before any scheduling call.
 */
package resto.replication;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

import resto.NamedThreadFactory;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.sales.SessionsCloseListener;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ServerComponent;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.ActivityExecutors;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntitiesFlushTimer;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.revisions.RevisionManager;
import resto.frontnet.cache.FrontUpdateService;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * Scheduling methods are synchronized on this instance, so the three cache maps and the job-detail
 * fields are only touched under that lock.
 */
public class ReplicationScheduleCreator implements ServerComponent {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Name of the single periodic trigger in a config's group; daily triggers are named DAILY plus
     * an index, giving daily0, daily1 and so on.
     */
    public static final String PERIODICAL_SINGLE = "periodical";
    public static final String CHECKER = "checker";
    public static final String DAILY = "daily";

    public static final int DEFAULT_REPLICATION_MAX_ATTEMPTS_COUNT = 1; // количество попыток по умолчанию - 1
    public static final long DEFAULT_REPLICATION_ATTEMPTS_INTERVAL = 60000L; // интервал между попытками по умолчанию - 1 минута

    /**
     * Read through the synchronized getter when a session-close replication builds its
     * ReplicationExecutionSettings.
     */
    @GuardedBy("this")
    private Integer maxRetryAttempts = DEFAULT_REPLICATION_MAX_ATTEMPTS_COUNT; // максимальное количество попыток

    @GuardedBy("this")
    private Long retryInterval = DEFAULT_REPLICATION_ATTEMPTS_INTERVAL; // интервал между попытками

    private DataReplicator dataReplicator;

    /**
     * Job registered for periodic and daily triggers, while jobDetailCheck is registered for the
     * checker trigger; rescheduleTrigger adds them to the scheduler when absent.
     */
    @GuardedBy("this") private JobDetail jobDetail;
    @GuardedBy("this") private JobDetail jobDetailCheck;

    /**
     * Сериализующий экзекьютор репликаций по событию закрытия сессии, чтобы они не выполнялись параллельно друг
     * с другом и он не жрал много потоков из пула.
     */
    private final ExecutorService executorService = ActivityExecutors.newSingleThreadExecutor(NamedThreadFactory.singleDaemon("ReplicationScheduler"));

    private EntityManager entityManager;

    private Scheduler scheduler;

    /**
     * Keyed by config id; holds the deep-cloned schedule last applied, so later changes to the
     * live entity cannot alter the comparison baseline.
     */
    private final Map<Guid, ReplicationSchedule> lastSchedules = Maps.newHashMap();

    private final Map<Guid, ReplicationConfigDepartmentSpecific> lastSpecific = Maps.newHashMap();

    /**
     * Remembers the mode used last time, because the trigger group name contains the mode and a
     * mode change leaves the old triggers in a group that buildReplicationTriggerGroupName no
     * longer produces.
     */
    private final Map<Guid, ReplicationMode> lastModes = Maps.newHashMap();

    public DataReplicator getDataReplicator() {
        return dataReplicator;
    }

    public void setDataReplicator(DataReplicator dataReplicator) {
        this.dataReplicator = dataReplicator;
    }

    public synchronized Scheduler getScheduler() {
        return scheduler;
    }

    public synchronized void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Passes every config, deleted ones included, so recreateScheduleTasksIfNeeded can remove
     * triggers of deleted or inactive configs.
     */
    @Transactional
    public void rescheduleAll() {
        assertIsRms();

        for (ReplicationConfig config : entityManager.getAll(ReplicationConfig.class)) {
            recreateScheduleTasksIfNeeded(config, entityManager.getSingleton(ServerInstance.class).getRmsDepartment());
        }
    }

    /**
     * Removes each config's group for its current mode, then the shared checker group.
     */
    @Transactional
    public void unscheduleAll() {
        assertIsRms();

        for (ReplicationConfig config : entityManager.getAll(ReplicationConfig.class)) {
            unscheduleAllJobs(config);
        }
        unscheduleCheckerJob();
    }

    /**
     * Cache entries are removed before any scheduler work, so if an exception escapes or the
     * config turns out inactive, the next call finds no old values and rebuilds every trigger.
     */
    public synchronized void recreateScheduleTasksIfNeeded(@NotNull ReplicationConfig config,
                                                           @NotNull DepartmentEntity department) {
        assertIsRms();

        try {
            ReplicationSchedule newSchedule = config.getReplicationSchedule();
            ReplicationSchedule oldSchedule = lastSchedules.remove(config.getId());
            // Picks the first department-specific entry for the given department, or null when
            // none matches; that null then goes to getPhaseShiftNanos and into the equality
            // checks.
            ReplicationConfigDepartmentSpecific newSpecific = config.getDepartmentSpecific().stream()
                    .filter(ds -> Objects.equals(ds.getDepartmentId(), department.getId()))
                    .findFirst().orElse(null);
            ReplicationConfigDepartmentSpecific oldSpecific = lastSpecific.remove(config.getId());
            ReplicationMode oldMode = lastModes.remove(config.getId());
            if (oldMode != null && oldMode != config.getReplicationMode()) {
                // Triggers of the previous mode live in another group; drop them and rebuild all.
                unscheduleByTriggerGroup(config, String.format("config_%s_%s", oldMode, config.getId()));
                // A null old schedule makes both reschedule methods skip their "not changed"
                // shortcut and create triggers in the new group.
                oldSchedule = null;
            }
            boolean isActiveConfig = isActiveConfig(config);

            LOG.debug.format("Replication config: deleted = %s, isActive = %s: %s",
                    config.isDeleted(), isActiveConfig, config);

            if (config.isDeleted() || !isActiveConfig) {
                // Удаляем старые джобы
                unscheduleAllJobs(config);
            } else {
                // Переназначаем/создаем (в зависимости от того, были ли старые джобы)
                reschedulePeriodicJobIfNeeded(config, newSchedule, oldSchedule, newSpecific, oldSpecific);
                rescheduleDailyJobsIfNeeded(config, newSchedule, oldSchedule, newSpecific, oldSpecific);

                // The checker trigger is handled only for outgoing configs; other modes neither
                // create nor remove it here.
                if (config.getReplicationMode() == ReplicationMode.OUTGOING) {
                    scheduleCheckerJobIfNeeded(config, newSchedule != null, oldSchedule != null, newSpecific, oldSpecific);
                }
                // The cache is refilled only when a schedule exists; with a null schedule the
                // periodic and daily triggers were just removed, and the next call again sees no
                // old schedule.
                if (newSchedule != null) {
                    // свежие настройки кладем в кеш
                    lastSchedules.put(config.getId(), EntityUtil.deepClone(newSchedule));
                    lastSpecific.put(config.getId(), EntityUtil.deepClone(newSpecific));
                    lastModes.put(config.getId(), config.getReplicationMode());
                }
            }
        } catch (SchedulerException e) {
            throw RestoException.wrap(e).format("Could not recreate replication schedules");
        } catch (ParseException e) {
            // ParseException comes from building a CronTrigger from its expression in
            // rescheduleDailyJobsIfNeeded.
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Removes the periodic trigger when there is no schedule, when the chain schedules it, when
     * periodic runs are off or when no interval is set; otherwise it rebuilds the trigger unless
     * the periodic settings and department-specific settings match the cached ones.
     */
    private synchronized void reschedulePeriodicJobIfNeeded(
            @NotNull ReplicationConfig config,
            @Nullable ReplicationSchedule newSchedule, @Nullable ReplicationSchedule oldSchedule,
            @Nullable ReplicationConfigDepartmentSpecific newSpecific,
            @Nullable ReplicationConfigDepartmentSpecific oldSpecific
    ) throws SchedulerException {
        String triggerGroup = buildReplicationTriggerGroupName(config);

        if (newSchedule == null || newSchedule.isScheduledByChain()
                || !newSchedule.isRunPeriodically() || newSchedule.getRunPeriodInterval() == null) {
            unscheduleByTriggerNameAndGroup(PERIODICAL_SINGLE, triggerGroup, config);
        } else {
            // The interval is stored as a LocalTime and read as a duration since midnight, e.g.
            // 01:30 gives 5,400,000,000,000 ns, which is 5,400,000 ms for the trigger.
            long intervalNanos = newSchedule.getRunPeriodInterval().toNanoOfDay();
            long intervalMillis = intervalNanos / DateUtils.NANOS_PER_MILLI;

            long phaseShiftNanos = ReplicationConfigDepartmentSpecific.getPhaseShiftNanos(newSpecific);

            if (oldSchedule != null && oldSchedule.isScheduledByChain() == newSchedule.isScheduledByChain()
                    && oldSchedule.isPeriodicScheduleEqual(newSchedule)
                    && Objects.equals(newSpecific, oldSpecific)) {
                LOG.trace.format("Rescheduling of periodic job is not needed: interval %s is not changed in config %s",
                        newSchedule.getRunPeriodInterval(), config);
            } else {
                LocalDateTime start;

                LocalDateTime now = LocalDateTime.now();
                if (newSchedule.getRunPeriodStart() == null) {
                    // при пустом старте - текущая дата-время + период
                    start = now.plusNanos(intervalNanos);
                } else {
                    // иначе дата-время: сегодня + заданное время + сдвиг фазы
                    start = LocalDate.now().atTime(newSchedule.getRunPeriodStart()).plusNanos(phaseShiftNanos);
                    // A zero interval would keep the two loops below from ever reaching now, so it
                    // is rejected before them.
                    if (intervalNanos == 0) {
                        throw RestoException.format("runPeriodInterval is zero for periodic schedule: %s", newSchedule);
                    }
                    // теперь приводим начало в соответствие с текущим временем - попадаем либо точно,
                    // либо максимум на период интервала вперед
                    // сначала - назад
                    while (start.isAfter(now)) {
                        start = start.minusNanos(intervalNanos);
                    }
                    // потом - вперед
                    while (start.isBefore(now)) {
                        start = start.plusNanos(intervalNanos);
                    }
                }

                String message = String.format("interval = %s, start = %s = %s + %s",
                        newSchedule.getRunPeriodInterval(), start,
                        newSchedule.getRunPeriodStart(), LocalTime.ofNanoOfDay(phaseShiftNanos));
                // Starts at the aligned time, has no end time and repeats indefinitely every
                // intervalMillis.
                SimpleTrigger trigger =
                        new SimpleTrigger(
                                PERIODICAL_SINGLE, triggerGroup,
                                DateUtils.toDate(start),
                                null, SimpleTrigger.REPEAT_INDEFINITELY, intervalMillis);
                // Binds the trigger to the "replication" job and stores the replication mode in
                // its job data under "MODE".
                initTrigger(trigger, config.getReplicationMode());

                rescheduleTrigger(trigger, jobDetail, config, message);
            }
        }
    }
    /**
     * The check interval comes from server properties, in milliseconds.
     */
    private synchronized void scheduleCheckerJobIfNeeded(
            ReplicationConfig config,
            boolean replicationSchedulePresent, boolean previousSchedulePresent,
            @Nullable ReplicationConfigDepartmentSpecific newSpecific,
            @Nullable ReplicationConfigDepartmentSpecific oldSpecific
    ) throws SchedulerException {
        String triggerGroup = "checkChainForcedReplication";

        int intervalMillis = RestoServiceLocator.get(RestoProperties.class).getForcedReplicationIntervalCheck();
        // The department phase shift is reduced modulo the check interval, e.g. a 12-minute shift
        // with a 5-minute interval gives 2 minutes (120000 ms).
        long checkPhaseShiftMillis = (ReplicationConfigDepartmentSpecific.getPhaseShiftNanos(newSpecific) / DateUtils.NANOS_PER_MILLI) % intervalMillis;

        long nowMillis = System.currentTimeMillis();
        long dayMillis = DateUtils.toStartOfTheDay(new Date(nowMillis)).getTime();

        long startMillis;

        if (config.getReplicationSchedule() == null
                || config.getReplicationSchedule().getSpreadInterval() == null
                || config.getReplicationSchedule().getSpreadInterval().equals(LocalTime.MIDNIGHT)) {
            // если "спред" не установлен или он установлен на "сегодня 00:00", то начинаем через один интервал проверки
            startMillis = nowMillis + intervalMillis;
        } else {
            // если "спред" установлен, то начинаем с ближайшего периода проверки с учетом сдвига времени для хоста
            startMillis = dayMillis
                    + ((nowMillis - dayMillis) / intervalMillis + 1) * intervalMillis
                    + checkPhaseShiftMillis;
        }

        // When the config has no schedule, this method neither creates nor removes the checker
        // trigger.
        if (replicationSchedulePresent) {
            String message = String.format("interval = %d ms, start = %s (phase %d ms)", intervalMillis, DateUtils.toLocalDateTime(new Date(startMillis)).toLocalTime(), checkPhaseShiftMillis);
            // The skip test looks only at whether a schedule existed before and whether the
            // department-specific settings are equal, not at the spread interval.
            if (previousSchedulePresent && Objects.equals(newSpecific, oldSpecific)) {
                LOG.trace.format("Rescheduling of periodic job is not needed: %s for config %s", message, config);
            } else {

                // Name and group are the same for every config, so each outgoing config that gets
                // here replaces the same single checker trigger.
                SimpleTrigger trigger =
                        new SimpleTrigger(
                                CHECKER, "checkChainForcedReplication",
                                new Date(startMillis),
                                null, SimpleTrigger.REPEAT_INDEFINITELY, intervalMillis);

                // Bound to its own job by name, without initTrigger, so this trigger carries no
                // "MODE" job data.
                trigger.setJobName("checkChainForcedReplication");
                trigger.setJobGroup("resto");
                rescheduleTrigger(trigger, jobDetailCheck, config, message);
            }
        }
    }

    /**
     * Daily triggers are numbered in list order; when rebuilt, triggers for the new times
     * overwrite daily0 to dailyN-1, and any higher-numbered leftovers are removed afterwards.
     */
    private synchronized void rescheduleDailyJobsIfNeeded(
            @NotNull ReplicationConfig config,
            @Nullable ReplicationSchedule newSchedule, @Nullable ReplicationSchedule oldSchedule,
            @Nullable ReplicationConfigDepartmentSpecific newSpecific,
            @Nullable ReplicationConfigDepartmentSpecific oldSpecific
    ) throws ParseException, SchedulerException {
        String triggerGroup = buildReplicationTriggerGroupName(config);

        if (newSchedule == null || newSchedule.isScheduledByChain() || !newSchedule.isRunAtSpecifiedTime()) {
            // если расписание не задано - снимаем все ежедневные джобы
            int counter = unscheduleDailyJobs(triggerGroup, 0, config);
            if (counter > 0) {
                LOG.debug.format("Unscheduled all daily jobs (%d) for config %s", counter, config);
            }
        } else {
            if (oldSchedule != null && oldSchedule.isScheduledByChain() == newSchedule.isScheduledByChain()
                    && oldSchedule.isDailyScheduleEqual(newSchedule)
                    && Objects.equals(newSpecific, oldSpecific)) {
                LOG.trace.format("Rescheduling of daily jobs is not needed: start times = %s for config %s",
                        newSchedule.getRunAtSpecifiedTimeList(), config);
            } else {
                long phaseShiftNanos = ReplicationConfigDepartmentSpecific.getPhaseShiftNanos(newSpecific);
                // The shift is truncated to whole seconds because the cron expression below has
                // second resolution.
                long phaseShiftSeconds = phaseShiftNanos / DateUtils.NANOS_PER_SECOND;

                int counter = 0;
                for (LocalTime timeCommon : newSchedule.getRunAtSpecifiedTimeList()) {
                    // если было выполнение без сдвига, то расписание уже правильное - секунды ровно нулевые
                    // иначе уточняем настройку с учетом сдвига фазы
                    LocalTime timePhased = (phaseShiftNanos == 0)
                            ? timeCommon
                            : LocalDate.now().atTime(timeCommon).plusSeconds(phaseShiftSeconds).toLocalTime();

                    // Fires every day at that time; 07:30:15 gives the expression "15 30 7 * * ?".
                    CronTrigger trigger = new CronTrigger(
                            DAILY + counter, triggerGroup,
                            String.format("%d %d %d * * ?", timePhased.getSecond(), timePhased.getMinute(), timePhased.getHour()));

                    initTrigger(trigger, config.getReplicationMode());

                    rescheduleTrigger(trigger, jobDetail, config,
                            String.format("daily time = %s (#%d, phase %d s)", timePhased, counter, phaseShiftSeconds));
                    counter++;
                }
                // Removes triggers left from a longer old list: with three old times and two new
                // ones, daily2 is removed and 3 is returned.
                int jobsQtyNow = unscheduleDailyJobs(triggerGroup, counter, config);

                // A result above counter means leftover triggers were removed.
                if (jobsQtyNow > counter && LOG.isDebugEnabled()) {
                    String timesStr = (oldSchedule == null)
                            ? "<unknown>"
                            : String.valueOf(oldSchedule.getRunAtSpecifiedTimeList());
                    LOG.debug.format("Daily jobs were unscheduled: %d jobs with times %s for config %s",
                            jobsQtyNow - counter, timesStr, config);
                }
            }
        }
    }
    /**
     * Removes daily triggers from startIndex upwards and stops at the first index with no trigger,
     * so triggers after a gap in the numbering stay scheduled; returns the index where it stopped.
     */
    private int unscheduleDailyJobs(String triggerGroup, int startIndex, @Nullable ReplicationConfig config) throws SchedulerException {
        int index = startIndex;
        while (unscheduleByTriggerNameAndGroup(DAILY + index, triggerGroup, config)) {
            index++;    // пока есть что удалять - удаляем
        }
        return index;
    }

    /**
     * Clears the whole shared checker group; a scheduler failure is logged and not rethrown.
     */
    public synchronized void unscheduleCheckerJob() {
        try {
            unscheduleByTriggerGroup(null, "checkChainForcedReplication");
        } catch (SchedulerException e) {
            LOG.error.format(e, "Failed to unschedule checker job");
        }
    }

    /**
     * Removes only the group built from the config's current mode, and clears two of the caches so
     * the next recreate rebuilds from scratch; failures are logged and not rethrown.
     */
    public synchronized void unscheduleAllJobs(@NotNull ReplicationConfig config) {
        try {
            lastSchedules.remove(config.getId());
            lastSpecific.remove(config.getId());
            String triggerGroup = buildReplicationTriggerGroupName(config);
            unscheduleByTriggerGroup(config, triggerGroup);
        } catch (SchedulerException e) {
            LOG.error.format(e, "Failed to unschedule jobs for config %s", config);
        }
    }

    private static String buildReplicationTriggerGroupName(ReplicationConfig config) {
        // разделяем триггеры на группы по режиму репликации и отдельно для каждого конфига репликации
        return String.format("config_%s_%s", config.getReplicationMode(), config.getId());
    }

    private void unscheduleByTriggerGroup(@Nullable ReplicationConfig config,
                                          String triggerGroup) throws SchedulerException {
        // Asks the scheduler for the trigger names currently in the group and removes each.
        for (String triggerName : scheduler.getTriggerNames(triggerGroup)) {
            unscheduleByTriggerNameAndGroup(triggerName, triggerGroup, config);
        }
    }

    /**
     * Удаляет джобу по имени и группе триггера
     *
     * @return возвращает true, если джоба была удалена
     */
    private boolean unscheduleByTriggerNameAndGroup(String triggerName, String triggerGroup,
                                                    @Nullable ReplicationConfig config) throws SchedulerException {
        // The scheduler returns false when no trigger with this name and group exists, which is
        // what ends the loop in unscheduleDailyJobs.
        boolean unscheduled = scheduler.unscheduleJob(triggerName, triggerGroup);
        LOG.debug.format("Unscheduling job trigger %s/%s: %s for config %s",
                triggerGroup, triggerName, unscheduled ? "success" : "was not scheduled", config);
        return unscheduled;
    }

    private void rescheduleTrigger(Trigger trigger, JobDetail aJobDetail, @Nullable ReplicationConfig config,
                                   String message) throws SchedulerException {
        LOG.debug.format("Rescheduling periodic job (%s) %s/%s trigger %s/%s for config %s",
                message, trigger.getJobGroup(), trigger.getJobName(),
                trigger.getGroup(), trigger.getName(), config);

        if (scheduler.getJobDetail(trigger.getJobName(), trigger.getGroup()) == null) {
            scheduler.addJob(aJobDetail, true);
        }
        // An existing trigger with the same name and group is replaced through rescheduleJob, so
        // its next fire time comes from the new trigger.
        if (scheduler.getTrigger(trigger.getName(), trigger.getGroup()) == null) {
            scheduler.scheduleJob(trigger);
        } else {
            scheduler.rescheduleJob(trigger.getName(), trigger.getGroup(), trigger);
        }
    }

    private static void initTrigger(Trigger trigger, ReplicationMode mode) {
        LOG.trace.format("Initializing job trigger for replication mode: %s", mode);
        trigger.setJobName("replication");
        trigger.setJobGroup("resto");
        trigger.setJobDataMap(new JobDataMap(Collections.singletonMap("MODE", mode)));
    }

    @Override
    public void initialize() {
        // Runs only on a non-chain server with the replication property enabled; the work goes to
        // a separate thread because deferredInitialize blocks until the server has started.
        if (isRms() && RestoServiceLocator.get(RestoProperties.class).isTemporaryEnableReplication()) {
            new Thread(this::deferredInitialize, "ReplicationScheduleCreator#deferredInitialize").start();
        }
    }

    private void deferredInitialize() {
        LOG.info("Waiting for server to start successfully for create schedule replication jobs.");
        boolean isServerStartedSuccessfully = RestoServiceLocator.get(RuntimeManager.class).waitStarted();
        if (!isServerStartedSuccessfully) {
            LOG.info("Schedule replication jobs not created because the server did not start successfully.");
            return ;
        }
        // The listener is registered before the initial scheduling, and the shutdown hook
        // afterwards.
        FrontUpdateService.addSessionsCloseListener(new ReplicationSessionsCloseListener());
        rescheduleAll();
        RestoServiceLocator.get(RuntimeManager.class).addShutdownListener( () -> {
            // Both shutdown steps run inside one transaction, which also covers the config reads
            // in unscheduleAll.
            entityManager.runTransacted(() -> {
                unscheduleAll();
                dataReplicator.interruptCurrentReplicationIfExists();
            });
        });
    }

    /**
     * Returns true as soon as one active config with a schedule asks to run when a session closes.
     */
    private boolean isNeedReplicateWhenSessionClosed() {
        List<ReplicationConfig> configs = entityManager.getAllNotDeletedCopy(ReplicationConfig.class);
        for (ReplicationConfig config : configs) {
            if (isActiveConfig(config) && config.getReplicationSchedule() != null) {
                if (config.getReplicationSchedule().isRunWhenSessionClosed()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isRms() {
        return !ServerInstance.isChain();
    }

    private static void assertIsRms() {
        if (!isRms()) {
            throw Exceptions.illegalState("Replication scheduler cannot be used on Chain");
        }
    }

    /**
     * Active means not deleted and linked to this server's own department.
     */
    private boolean isActiveConfig(ReplicationConfig config) {
        DepartmentEntity department = entityManager.getSingleton(ServerInstance.class).getRmsDepartment();
        return !config.isDeleted() && config.getDepartments().contains(department);
    }

    public synchronized JobDetail getJobDetail() {
        return jobDetail;
    }

    public synchronized void setJobDetail(JobDetail jobDetail) {
        this.jobDetail = jobDetail;
    }

    public synchronized JobDetail getJobDetailCheck() {
        return jobDetailCheck;
    }

    public synchronized void setJobDetailCheck(JobDetail jobDetailCheck) {
        this.jobDetailCheck = jobDetailCheck;
    }

    public synchronized int getMaxRetryAttempts() {
        return maxRetryAttempts;
    }

    public synchronized void setMaxRetryAttempts(int maxRetryAttempts) {
        this.maxRetryAttempts = maxRetryAttempts;
    }

    public synchronized long getRetryInterval() {
        return retryInterval;
    }

    public synchronized void setRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
    }

    /**
     * Reacts to closed cafe sessions or operational days by queueing one replication of all modes
     * on the single-thread executor.
     */
    private class ReplicationSessionsCloseListener implements SessionsCloseListener {
        @Override
        public void onSessionsClosed(@NotNull Collection<Guid> closedSessionIds) {
            if (ServerInstance.isChain()) {
                LOG.warn.format("Cafe session or operational day was closed in Chain - WTF?");
                return;
            }
            if (!isNeedReplicateWhenSessionClosed()) {
                LOG.trace("Replication is not configured to run at the end of operational day or cafe session");
                return;
            }
            LOG.debug("Performing replication at the end of operational day or cafe session");
            // Tasks submitted here run one after another on the executor's single thread.
            executorService.submit(() -> {
                RestoServiceLocator.get(BackgroundTaskTracker.class).setTaskName("ReplicationSessionsCloseListener.onSessionsClosed");
                // The highest committed revision is read in its own transaction, then the task
                // waits until that revision is flushed, so replication sees data committed up to
                // the session close.
                int revision = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision());

                try {
                    RestoServiceLocator.get(EntitiesFlushTimer.class).waitUntilRevisionFlushed(revision);
                } catch (InterruptedException e) {
                    throw RestoException.rethrow(e);
                }

                ReplicationExecutionSettings retryingExecutionSettings = new ReplicationExecutionSettings(
                        LocalizationUtil.getMessage(RestoServerErrors.EVENT_REPLICATION_NAME),
                        getMaxRetryAttempts(), getRetryInterval());
                // Replicates every mode, not only those of the configs that asked to run on
                // session close.
                dataReplicator.replicate(retryingExecutionSettings, EnumSet.allOf(ReplicationMode.class));
            });
        }
    }
}
