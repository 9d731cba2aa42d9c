/*
 * Repeating task that writes a fixed period-closing date into departments. Each run sets
 * periodClosingDate on the task's department, or on every not-deleted department when none is set.
 * planNext lets the parent plan the next run and then replaces the date with the result of
 * increaseDate, so the following run writes its own closing date. Changes to the task go through
 * updating()/update(), the same bracket that is used for the departments it edits.
 */
package resto.config.scheduler;

import java.util.Collections;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.validator.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;

/**
 * Задача для установки периода закрытия для департамента
 */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("DepartmentPeriodClose")
@Transactional
public class DepartmentPeriodCloseTask extends SimpleContinuousScheduledTask {

    /**
     * Дата окончания периода закрытия, которую требуется поставить
    */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date periodClosingDate;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected DepartmentPeriodCloseTask() {
        super();
        // No-argument constructor for the persistence layer; the date stays null until the stored
        // value is loaded.
        this.periodClosingDate = null;
    }

    @SuppressWarnings("ConstantConditions")
    public DepartmentPeriodCloseTask(@org.jetbrains.annotations.NotNull Date planningDate, @org.jetbrains.annotations.NotNull Date periodClosingDate, @org.jetbrains.annotations.NotNull ClosePeriodSchedulerPeriods period) {
        super(planningDate, period);
        // Nulls are rejected with IllegalArgumentException because the non-null annotations are
        // not enforced at run time.
        if (planningDate == null)
            throw new IllegalArgumentException("planningDate should be specified");
        if (periodClosingDate == null)
            throw new IllegalArgumentException("periodClosingDate should be specified");
        if (period == null)
            throw new IllegalArgumentException("period should be specified");
        this.periodClosingDate = DateUtils.copyDateNotNull(periodClosingDate);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void doTaskOnce() {
        // Задача без подразделения закрывает период во всех неудалённых подразделениях
        Iterable<DepartmentEntity> departments = getDepartment() != null ?
                Collections.singleton(getDepartment()) :
                RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DepartmentEntity.class);
        // Each department is changed inside its own updating()/update() pair, following the same
        // entity update protocol as the task's own setters.
        for (DepartmentEntity department : departments) {
            department.updating();
            department.setPeriodClosingDate(periodClosingDate);
            department.update();
        }
    }

    @Override
    public String getDescription() {
        final DepartmentEntity department = getDepartment();
        // Chooses between two localized messages. Without a department the text names only the
        // formatted date; with one it also names the department.
        return department == null
                ? LocalizationUtil.getMessage(RestoServerResources.ScheduleTask_UserPeriodClose, DateUtils.DATE_FORMAT.format(periodClosingDate))
                : LocalizationUtil.getMessage(RestoServerResources.ScheduleTask_UserPeriodCloseForDepartment, DateUtils.DATE_FORMAT.format(periodClosingDate), department.getName());
    }

    @Override
    protected void planNext() {
        // The parent plans first, and then the closing date is replaced by
        // increaseDate(periodClosingDate), so each planned run carries its own date to set.
        super.planNext();
        final Date newClosingDate = increaseDate(periodClosingDate);
        setPeriodClosingDate(newClosingDate);
    }

    @org.jetbrains.annotations.NotNull
    public Date getPeriodClosingDate() {
        return periodClosingDate;
    }

    @Override
    protected String toStringOverride() {
        // Appends text such as " - (date to set: <date>)", with the date formatted by
        // DateUtils.DATE_FORMAT.
        return super.toStringOverride() + String.format(" - (date to set: %s)", DateUtils.DATE_FORMAT.format(periodClosingDate));
    }

    /**
     * @param periodClosingDate дата, на которую нужно установить период закрытия
     */
    public void setPeriodClosingDate(@org.jetbrains.annotations.NotNull Date periodClosingDate) {
        // Bracketed by updating()/update() like setDepartment and setCronExpression;
        // SchedulerService reschedules tasks from its onUpdated callback.
        this.updating();
        this.periodClosingDate = DateUtils.copyDateNotNull(periodClosingDate);
        this.update();
    }

}
