/*
 * Keeps the Quartz scheduler in step with stored scheduled tasks. Once entities are loaded, every
 * task from the dao is scheduled, and only then is a listener attached. After that, creations and
 * updates reschedule a task, and deletions remove its job. Scheduling always deletes the existing
 * job first, so scheduling the same task twice leaves one job.
 */
package resto.config.scheduler;

import java.util.Collection;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

import resto.RestoException;
import resto.config.ServerComponent;
import resto.db.EntityManager;
import resto.db.ObjectEventListener;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис для исполнения задач по расписанию
 */
public class SchedulerService implements ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    private final ScheduleDao dao;
    private final Scheduler scheduler;
    private final EntityManager entityManager;
    private final ObjectEventListener<ScheduledTaskEntity> listener = new Listener();

    public SchedulerService(ScheduleDao dao,
                            Scheduler scheduler,
                            EntityManager entityManager,
                            final BackgroundTaskQuartzListener quartzJobListener) {
        this.dao = dao;
        this.scheduler = scheduler;
        this.entityManager = entityManager;
        // Runs after entities load: existing tasks are scheduled before the change listener is
        // added, so scheduling starts from the full stored set.
        this.entityManager.addEntityLoadListener(() -> {
                    final Collection<ScheduledTaskEntity> tasks = dao.getAll();
                    for (final ScheduledTaskEntity task : tasks) {
                        scheduleTask(task);
                    }
                    this.entityManager.addListener(ScheduledTaskEntity.class, listener);
                }
        );
        try {
            // A failure here only loses activity tracking; it is logged and construction goes on.
            scheduler.addGlobalJobListener(quartzJobListener);
        } catch (SchedulerException e) {
            LOG.error.format(e, "Could not add monitoring job listener (activity.jsp) to quartz scheduler");
        }
    }

    @Override
    public void initialize() {
    }

    public final void start() {
        try {
            LOG.info("Starting scheduler service...");
            scheduler.start();
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Failed to start scheduler");
        }
    }

    private void scheduleTask(ScheduledTaskEntity task) {
        // Removing first lets one method handle both new and changed tasks, so Quartz does not
        // reject a job that already exists.
        removeTask(task);
        try {
            final JobDetail jobDetails = task.getJobDetails();
            final Trigger trigger = task.getTrigger();
            // A null trigger leaves the task unscheduled, and any old job has already been removed
            // above. Errors are logged per task, so one bad task does not stop the load loop.
            if (trigger != null)
                scheduler.scheduleJob(jobDetails, trigger);
        } catch (Exception e) {
            LOG.error.format(e, "Unable to schedule task %s", task);
        }
    }

    private void removeTask(ScheduledTaskEntity task) {
        try {
            // Job details are built only to get the same name and group the job was scheduled
            // under.
            final JobDetail jobDetails = task.getJobDetails();
            scheduler.deleteJob(jobDetails.getName(), jobDetails.getGroup());
        } catch (Exception e) {
            LOG.error.format(e, "Unable to remove task %s", task);
        }
    }

    private class Listener implements ObjectEventListener<ScheduledTaskEntity> {

        @Override
        public void onCreated( ScheduledTaskEntity entity ) {
            scheduleTask(entity);
        }

        @Override
        public void onUpdating( ScheduledTaskEntity entity ) {

        }

        @Override
        public void onUpdated( ScheduledTaskEntity entity ) {
            // An update is handled just like a creation: the job is deleted and scheduled again
            // from the task's current trigger.
            onCreated(entity);
        }

        @Override
        public void onDeleted( ScheduledTaskEntity entity ) {
            removeTask(entity);
        }
    }

}
