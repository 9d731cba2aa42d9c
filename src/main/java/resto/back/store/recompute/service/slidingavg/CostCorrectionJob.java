/*
 * Quartz job fired by the cost-correction cron trigger; each run calls correctAllCosts to
 * recompute everything with the correction forced, and it passes no JSP writer.
 */
package resto.back.store.recompute.service.slidingavg;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job for Quartz CronTrigger. Runs CostCorrectionHelper.correctAllCosts method
 */
public class CostCorrectionJob implements Job {
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        CostCorrectionHelper.correctAllCosts(true, true, false, false, null, null, null);
    }
}
