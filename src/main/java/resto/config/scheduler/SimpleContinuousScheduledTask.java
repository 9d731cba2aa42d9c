package resto.config.scheduler;

import java.util.Calendar;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.validator.NotNull;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

import resto.db.ConstructorWithoutArgs;
import resto.utils.DateUtils;

/**
 * Задача, выполняемая в запланированную дату и затем, в зависимости от периодичности,
 * переносимая на следующий период или удаляемая.
 */
@Entity
@AccessType("field")
@Inheritance
public abstract class SimpleContinuousScheduledTask extends ScheduledTaskEntity {

    /** Дата следующего запуска */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date planningDate;

    /** Периодичность; NONE — однократная задача */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ClosePeriodSchedulerPeriods period;

    @ConstructorWithoutArgs
    protected SimpleContinuousScheduledTask() {
        // Both fields are left null. run, getTrigger and increaseDate dereference them, so they
        // must be set first.
        this.planningDate = null;
        this.period = null;
    }

    protected SimpleContinuousScheduledTask(@org.jetbrains.annotations.NotNull Date planningDate,
                                            @org.jetbrains.annotations.NotNull ClosePeriodSchedulerPeriods period) {
        // Copied, so later changes to the caller's Date do not move the schedule.
        this.planningDate = DateUtils.copyDateNotNull(planningDate);
        this.period = period;
    }

    /** Действие задачи при одном запуске. */
    public abstract void doTaskOnce();

    /**
     * Выполняет задачу; однократная задача затем удаляется, периодическая переносится на следующий период.
     */
    @Override
    public void run() {
        // Runs first. If it throws, the task is neither deleted nor rescheduled.
        doTaskOnce();
        if (period == ClosePeriodSchedulerPeriods.NONE) {
            delete();
        } else {
            planNext();
        }
    }

    @Override
    public Trigger getTrigger() {
        // Fires once at planningDate, named by the task id. A repeat needs a new trigger built
        // after planNext.
        return new SimpleTrigger(getId().format(), getGroup(), planningDate);
    }

    /** Переносит дату запуска на следующий период. */
    protected void planNext() {
        // The date is changed only between updating() and update(), the same bracket used for
        // other entity changes.
        updating();
        // The next date is derived from the planned date, not from the current time, so a late run
        // does not shift the schedule.
        planningDate = increaseDate(planningDate);
        update();
    }

    /** @return дата, сдвинутая на один период вперёд */
    @org.jetbrains.annotations.NotNull
    protected Date increaseDate(@org.jetbrains.annotations.NotNull Date date) {
        // Uses the default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar clamps the day: monthly from Jan 31 gives Feb 28 (29 in a leap year), and from
        // then on the 28th.
        calendar.add(period.getField(), 1);
        return calendar.getTime();
    }

    @org.jetbrains.annotations.NotNull
    public Date getPlanningDate() {
        return planningDate;
    }

    @org.jetbrains.annotations.NotNull
    public ClosePeriodSchedulerPeriods getPeriod() {
        return period;
    }

    @Override
    protected String toStringOverride() {
        return String.format("%s(%s, %s, %s)", getClass().getSimpleName(), getId(), planningDate, period);
    }
}
