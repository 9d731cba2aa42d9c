package resto.config.scheduler;

import javax.persistence.DiscriminatorValue;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.utils.log4j.RestoLogger;

/**
 * Этот класс реализует {@link Job} Quartz для выполнения {@link ScheduledTaskEntity} сущности, которая
 * находится в {@link org.quartz.JobDataMap}
 */
public class ScheduledTaskJob implements Job {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Quartz instantiates jobs reflectively through this constructor.
     */
    public ScheduledTaskJob() {
        // Quartz создаёт задание через конструктор без аргументов
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The merged map combines job and trigger data; the entity comes from the job data set by
        // getJobDetails.
        ScheduledTaskEntity task = ScheduledTaskEntity.extractTaskEntity(context.getMergedJobDataMap());
        final DiscriminatorValue discriminatorValue = task.getClass().getAnnotation(DiscriminatorValue.class);
        // A task class without @DiscriminatorValue is logged with the type shown as null.
        LOG.info(String.format("Triggered task \"%s\": %s", discriminatorValue == null ? null : discriminatorValue.value(), task));
        // Tasks whose class carries @Transactional are run through runTransacted; all others run
        // directly on the Quartz thread.
        if (task.isTransacted())
            RestoServiceLocator.get(EntityManager.class).runTransacted(task);
        else
            task.run();
    }
}
