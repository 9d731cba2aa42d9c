/*
 * Base class for persisted tasks fired by a Quartz cron expression. getTrigger turns the stored
 * expression into a CronTrigger whose name and group match the JobDetail built in
 * ScheduledTaskEntity, so Quartz pairs the two. setCronExpression changes the expression inside
 * the entity's updating()/update() bracket.
 */
package resto.config.scheduler;

import java.text.ParseException;

import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.validator.NotNull;
import org.quartz.CronTrigger;
import org.quartz.Trigger;

import resto.RestoException;
import resto.db.ConstructorWithoutArgs;

@Entity
@AccessType("field")
@Inheritance
@SuppressWarnings("MagicConstant")
public abstract class CronScheduledTask extends ScheduledTaskEntity {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String cronExpression;

    @ConstructorWithoutArgs
    protected CronScheduledTask() {
        // Leaves the field null for the persistence layer to fill; only the argument constructor
        // rejects null.
        this.cronExpression = null;
    }

    @SuppressWarnings("ConstantConditions")
    protected CronScheduledTask(@org.jetbrains.annotations.NotNull String cronExpression) {
        if (cronExpression == null)
            throw new IllegalArgumentException("Cron expression should be specified");
        this.cronExpression = cronExpression;
    }

    public int getItemsCount() {
        return 0;
    }

    @Override
    public Trigger getTrigger() {
        try {
            return new CronTrigger(this.getId().format(), this.getGroup(), this.cronExpression);
        } catch (ParseException e) {
            // An unparsable expression is rethrown through RestoException.rethrow, and
            // SchedulerService.scheduleTask catches and logs it.
            throw RestoException.rethrow(e);
        }
    }

    @org.jetbrains.annotations.NotNull
    public String getCronExpression() {
        return cronExpression;
    }

    @Override
    protected String toStringOverride() {
        // Produces text such as "<ClassName>(<id>, '0 0 3 * * ?', <name>, <department>)".
        return String.format("%s(%s, '%s', %s, %s)", this.getClass().getSimpleName(), this.getId(), this.cronExpression, this.getName(), this.getDepartment());
    }

    public void setCronExpression(@org.jetbrains.annotations.NotNull String cronExpression) {
        this.updating();
        this.cronExpression = cronExpression;
        this.update();
    }

}
