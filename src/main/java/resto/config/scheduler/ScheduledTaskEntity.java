/*
 * Persistent base for scheduler tasks, whose subclasses are told apart by the dtype discriminator
 * column of up to 32 characters. Each task is its own Quartz job. getJobDetails builds a JobDetail
 * named by the task id, grouped by simple class name and bound to ScheduledTaskJob. It puts the
 * task object itself in the job data map under CONTEXT_KEY, so ScheduledTaskJob can get it back
 * with extractTaskEntity. Subclasses supply the matching trigger.
 */
package resto.config.scheduler;

import com.google.common.collect.ImmutableMap;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Trigger;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Sparse;
import resto.db.Transactional;
import resto.db.loaders.CachingHibernateEntityLoader;

/**
 * Сущность для задачи из планировщика. Хранит информацию, необходимую для исполнения задачи.
 */
@Entity
@AccessType("field")
@DiscriminatorColumn(name = "dtype", length = 32, discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("ScheduledTaskEntity")
@RootCachedEntity(loader = CachingHibernateEntityLoader.class, inheritance = true)
@Sparse
public abstract class ScheduledTaskEntity extends CachedEntity implements DepartmentableEntity, Runnable {

    /**
     * Подразделение, к которому относится задача, null для всех подразделений
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private DepartmentEntity department;

    /**
     * getJobDetails stores the task under this key and extractTaskEntity reads it back, so both
     * must use the same key.
     */
    static final Object CONTEXT_KEY = "ScheduledTaskEntity";

    protected ScheduledTaskEntity() {
        // Every new task gets a fresh Guid, which becomes its Quartz job name through getName and
        // getJobDetails.
        super(Guid.next());
    }

    public static ScheduledTaskEntity extractTaskEntity(JobDataMap jobDataMap) {
        // Returns null if the key is missing, and throws ClassCastException if the key holds
        // something other than a task.
        return (ScheduledTaskEntity) jobDataMap.get(CONTEXT_KEY);
    }

    @Override
    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public void setDepartment(@Nullable DepartmentEntity department) {
        this.updating();
        this.department = department;
        this.update();
    }

    public abstract Trigger getTrigger();

    public JobDetail getJobDetails() {
        final JobDetail jobDetail = new JobDetail(this.getId().format(), this.getGroup(), ScheduledTaskJob.class);
        jobDetail.setJobDataMap(new JobDataMap(ImmutableMap.of(CONTEXT_KEY, this)));
        return jobDetail;
    }

    public String getName() {
        return this.getId().format();
    }

    public String getDescription() {
        return this.toString();
    }

    public String getGroup() {
        // The group is the runtime simple class name, so tasks of different subclasses fall in
        // different Quartz groups, such as "DepartmentPeriodCloseTask".
        return this.getClass().getSimpleName();
    }

    /**
     * Определяет, требуется ли запускать задачу в транзакции.
     *
     * Задача запускается в транзакции, если её класс помечен {@link Transactional}.
     */
    public boolean isTransacted() {
        return this.getClass().isAnnotationPresent(Transactional.class);
    }

}
