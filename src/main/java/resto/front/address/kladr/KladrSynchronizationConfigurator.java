/*
 * Registers the periodic KLADR synchronization with Quartz when the server component initializes.
 * It first stores KladrSynchronizationJob under a fixed name and group, then schedules a trigger
 * that refers to that name and repeats indefinitely at the configured period. In developer sandbox
 * mode nothing is registered unless a property allows it.
 */
package resto.front.address.kladr;

import org.jetbrains.annotations.NotNull;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;

import resto.RestoException;
import resto.RestoProperties;
import resto.config.ServerComponent;
import resto.licensing.LicenseService;
import resto.utils.log4j.RestoLogger;

public class KladrSynchronizationConfigurator implements ServerComponent {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String JOB_NAME = "kladrSynchronizationJob";
    private static final String GROUP_NAME = "kladr";
    private static final String TRIGGER_NAME = "kladrSynchronizationTrigger";

    @NotNull
    private final Scheduler scheduler;
    @NotNull
    private final RestoProperties restoProperties;

    public KladrSynchronizationConfigurator(@NotNull Scheduler scheduler,
                                            @NotNull RestoProperties restoProperties) {
        this.scheduler = scheduler;
        this.restoProperties = restoProperties;
    }

    @Override
    public void initialize() {
        if (LicenseService.isDeveloperSandboxMode()
                && !restoProperties.isKladrJobRunsWithDeveloperSandboxMode()) {
            LOG.debug("Kladr synchronization job won't start in developer's sandbox mode.");
            return;
        }

        JobDetail jobDetail = new JobDetail(JOB_NAME, GROUP_NAME, KladrSynchronizationJob.class);
        // Quartz's addJob rejects a non-durable job that has no trigger, so durability is needed
        // because the trigger is scheduled only afterwards.
        jobDetail.setDurability(true);

        try {
            // With replace set to false, Quartz fails if a job with this name and group is already
            // stored, and the error is wrapped in RestoException.
            scheduler.addJob(jobDetail, false);
        } catch (SchedulerException e) {
            throw RestoException.wrap(e).format("Cannot add kladr synchronization job.");
        }

        // Converts seconds to milliseconds as a long, e.g. a period of 3600 gives 3,600,000.
        long repeatInterval = restoProperties.getKladrJobPeriodInSeconds() * 1000L;
        SimpleTrigger simpleTrigger =
                new SimpleTrigger(TRIGGER_NAME, GROUP_NAME, SimpleTrigger.REPEAT_INDEFINITELY, repeatInterval);
        // scheduleJob binds the trigger to the job by these names, so the job must be added first.
        simpleTrigger.setJobName(JOB_NAME);
        simpleTrigger.setJobGroup(GROUP_NAME);
        try {
            scheduler.scheduleJob(simpleTrigger);
        } catch (SchedulerException e) {
            throw RestoException.wrap(e).format("Cannot reschedule kladr synchronization job.");
        }
    }
}
