/*
 * Receives watchdog check results and, for failures that pass every filter, starts the configured
 * Quartz handler jobs. The constructor registers each handler JobDetail with the scheduler. It
 * also decides once whether notifications are off: no handlers, the instance-level property, or no
 * stored configuration. fireNewResultReceived drops successes, all results when disabled, and
 * results below the minimum severity priority. It then asks NotificationStatistics whether the
 * rate limits allow a send, triggers every handler inside an EntityManager transaction, and
 * records the send.
 */
package resto.watchdog.notification;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.CheckResult;
import resto.watchdog.ProblemSeverity;
import resto.watchdog.SystemWatchDogListener;

/**
 * Реализация прослушивателя событий системного наблюдателя.
 */
public class NotificationListener implements SystemWatchDogListener {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final Scheduler scheduler;
    @NotNull
    private final EntityManager em;

    @NotNull
    private final ProblemSeverity minSeverity;

    /**
     * Fixed at construction; a configuration saved later does not re-enable this listener.
     */
    private final boolean isDisabled;

    /**
     * Назначения обработчиков событий.
     */
    private final Collection<JobDetail> handlerJobs;

    public NotificationListener(@NotNull EntityManager em, @NotNull Scheduler scheduler, @NotNull Collection<JobDetail> handlerJobs, @NotNull ProblemSeverity minSeverity) {
        // A null entry is rejected up front, so the addJob and trigger loops never meet null.
        if (handlerJobs.contains(null)) {
            throw Exceptions.illegalArgument();
        }
        this.em = em;
        this.scheduler = scheduler;
        this.handlerJobs = handlerJobs;
        this.minSeverity = minSeverity;

        boolean shouldDisable = false;
        if (handlerJobs.isEmpty()) {
            LOG.info(String.format(
                    "No handlerJobs were configured for %s, error notification will be disabled",
                    getClass().getSimpleName()));
            shouldDisable = true;
        }
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        if (restoProperties.isErrorsNotificationDisabled()) {
            LOG.info("Errors notification is disabled on instance level");
            shouldDisable = true;
        }
        if (!shouldDisable) {
            // Отключаем рассылку, если она не была настроена ранее.
            final NotificationConfigurationDao configurationDao = RestoServiceLocator.get(NotificationConfigurationDao.class);
            // The DAO is consulted only when nothing else has already disabled sending.
            if (configurationDao.load() == null) {
                LOG.error.format("Notification configuration is not specified, notifications will be disabled");
                shouldDisable = true;
            }
        }
        this.isDisabled = shouldDisable;

        // Задания обработчиков хранятся в планировщике: fireNotificationJob запускает их по имени и группе.
        for (JobDetail job : handlerJobs) {
            try {
                // With replace set to true, an existing job of the same name and group is
                // overwritten. Jobs are registered even when the listener is disabled.
                scheduler.addJob(job, true);
            } catch (SchedulerException e) {
                throw RestoException.rethrow(e);
            }
        }
    }

    @Override
    public void fireNewResultReceived(CheckResult checkResult) {
        if (checkResult.isSuccess()) return;

        if (isDisabled) return;

        // Lower priorities are dropped and equal ones pass; for example, with a minimum of 2, a
        // result of priority 1 is ignored.
        if (checkResult.getSeverity().getPriority() < minSeverity.getPriority()) return;

        final NotificationConfigurationDao configurationDao = RestoServiceLocator.get(NotificationConfigurationDao.class);
        // Re-read for each result, so limits follow the current settings.
        final NotificationConfiguration config = configurationDao.load();

        // Statistics are updated only when a notification is sent, so suppressed repeats neither
        // push back the minimum-period timer nor count toward the daily maximum.
        if (NotificationStatistics.getInstance().checkConstraints(config, checkResult)) {
            // Triggering only schedules the jobs; the jobs themselves run later on scheduler
            // threads, outside this transaction.
            em.runTransacted(() -> fireNotificationJob(checkResult));
            NotificationStatistics.getInstance().update(checkResult);
        }
    }

    private void fireNotificationJob(CheckResult checkResult) {

        // One map is shared by all handlers, so each receives the same CheckResult under
        // NotificationJob.CHECK_RESULT.
        final JobDataMap dataMap = new JobDataMap();
        dataMap.put(NotificationJob.CHECK_RESULT, checkResult);

        // Отправка информации об ошибке.
        for (final JobDetail job : handlerJobs) {
            try {
                // A volatile trigger is not persisted in the job store and fires immediately for
                // the job registered in the constructor.
                scheduler.triggerJobWithVolatileTrigger(job.getName(), job.getGroup(), dataMap);
            } catch (SchedulerException e) {
                // The first scheduler failure ends the loop, so later handlers are not triggered
                // for this result.
                throw RestoException.rethrow(e);
            }
        }
    }

}
