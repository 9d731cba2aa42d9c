/*
 * Reports each Quartz job run to a BackgroundTaskTracker so that running scheduled tasks show up
 * as background activity. SchedulerService registers it as a global job listener. Quartz calls
 * jobToBeExecuted before a job, then either jobExecutionVetoed or jobWasExecuted, and both of
 * these end the tracking that the first call started.
 */
package resto.config.scheduler;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

import resto.core.threadpool.BackgroundTaskTracker;
import resto.utils.log4j.RestoLogger;

/**
 * Слушатель задач Quartz
 */
public class BackgroundTaskQuartzListener implements JobListener {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final BackgroundTaskTracker tracker;

    public BackgroundTaskQuartzListener(final BackgroundTaskTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public String getName() {
        // Quartz identifies listeners by this name, so it has to stay constant.
        return "BackgroundTaskQuartzListener";
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        if (LOG.isTraceEnabled())
            LOG.trace(context.getJobDetail().getFullName() + " - beforeExecute");
        final JobDetail detail = context.getJobDetail();
        final String fullName = detail.getFullName();
        // The job's full name, made of its group and its name, is passed as both tracker
        // arguments.
        tracker.startBackgroundTracking(fullName, fullName);
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
        tracker.endBackgroundTracking();
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        if (LOG.isTraceEnabled())
            LOG.trace(context.getJobDetail().getFullName() + " - afterExecute");
        tracker.endBackgroundTracking();
    }

}
