/*
 * Defines the base for persisted employee records that hold over a date range [dateFrom; dateTo],
 * where a null dateTo leaves the end open; each record ties an employee, an optional role, a
 * department and a salary department. The setters wrap each change between updating() and
 * update(). setDates checks the new range, asserts every changed old and new bound through
 * EntityManager.assertDateInPeriod, then assigns the dates inside runWithRecompute, which uses the
 * transient isRecomputeInProgress flag to call the subclass hook once per call stack. Named
 * properties, Guava functions and an ordering expose the fields to callers, and getEffectiveRole
 * derives a role when none is stored.
 */
package resto.back.employees;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import java.util.Date;
import java.util.Objects;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.ReadableInterval;

import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Запись о сотруднике, действующая в интервале дат [dateFrom; dateTo].
 */
@MappedSuperclass
@AccessType("field")
@TableIndexes({
        @TableIndex(columnNames = {"employee", "dateFrom"}),
        @TableIndex(columnNames = {"employee", "dateTo"}),
        @TableIndex(columnNames = "salaryDepartment"),
        @TableIndex(columnNames = {"department", "dateFrom"}, clustered = true)
})
public abstract class EmployeeIntervalEntry extends CachedEntity implements Validatable {

    /**
     * дата начала действия
     */
    @Column(name = "dateFrom")
    private Date dateFrom;
    /**
     * дата конца действия
     */
    @Column(name = "dateTo")
    private Date dateTo;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	/**
	 * сотрудник
	 */
    private User employee;

    // Null means no explicit role; getEffectiveRole then derives one from the payment strategy in
    // force at dateFrom.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Role role;

    // Set from TerminalSessionImpl.getOpDate() by the full constructor and replaceable through
    // setCreated.
    @DefaultNull
    private Date created;

    // Stored in the columns modified and lastEditor; only setDates refreshes it, and
    // setDepartment, setSalaryDepartment and setRole leave it as it was.
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "modified")),
            @AttributeOverride(name = "user", column = @Column(name = "lastEditor"))
    })
    @DefaultNull
    private OperationInfo modifiedInfo;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    /**
     * Подразделение записи
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity department;

    // Neither constructor assigns this, so setSalaryDepartment must run before
    // getSalaryDepartment, which throws otherwise.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    /**
     * Подразделение, для которого размещены ставки сотрудника.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity salaryDepartment;

    /**
     * флаг того что в данный момент происходит пересчет зависимых записей,
     * чтобы исключить вложенные вызовы runWithRecomputeOverride
     */
    @Transient
    private transient boolean isRecomputeInProgress = false;

    // Leaves department, salaryDepartment and role null, which is the state the nullable getters
    // report.
    @ConstructorWithoutArgs
    protected EmployeeIntervalEntry() {
        department = null;
        salaryDepartment = null;
        role = null;
    }

    /**
     * @param id       уникальный идентификатор
     * @param dateFrom дата начала действия
     * @param dateTo   дата конца действия
     * @param employee сотрудник
     */
    protected EmployeeIntervalEntry(@org.jetbrains.annotations.NotNull Guid id,
                                    @org.jetbrains.annotations.NotNull Date dateFrom,
                                    @Nullable Date dateTo,
                                    User employee,
                                    @Nullable Role role,
                                    @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        super(id);

        // Both dates are copied, so later changes to the caller's Date objects do not reach this
        // entity.
        this.dateFrom = new Date(dateFrom.getTime());
        this.dateTo = dateTo != null ? new Date(dateTo.getTime()) : null;
        this.employee = employee;
        this.role = role;
        this.department = department;
        // Starts null even here; see getSalaryDepartment.
        this.salaryDepartment = null;

        this.created = TerminalSessionImpl.getOpDate();
    }


    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public User getEmployee() {
        return employee;
    }

    
    // Returns null for an instance built by the no-argument constructor whose department was never
    // set.
    @Nullable
    public DepartmentEntity getDepartmentNullable() {
        return department;
    }

    
    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    // Same pattern as the other setters: updating() before the assignment and update() after it.
    public void setDepartment(@org.jetbrains.annotations.NotNull DepartmentEntity newDepartment) {
        updating();
        this.department = newDepartment;
        update();
    }

    
    @Nullable
    public DepartmentEntity getSalaryDepartmentNullable() {
        return salaryDepartment;
    }

    
    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getSalaryDepartment() {
        // The message includes this entry's toString, which identifies the record that is missing
        // the value.
        return Objects.requireNonNull(salaryDepartment,
                String.format("EmployeeIntervalEntry.salaryDepartment is not initialized in %s", this));
    }

    public void setSalaryDepartment(@org.jetbrains.annotations.NotNull DepartmentEntity salaryDepartment) {
        updating();
        this.salaryDepartment = salaryDepartment;
        update();
    }

  
    public DateInterval getDateInterval() {
        return new DateInterval(dateFrom, dateTo);
    }

    // Joda's DateTime treats a null argument as the current instant, so an open-ended entry gives
    // an interval that ends now; if dateFrom lies in the future, Interval rejects the end before
    // the start and throws.
    public Interval getInterval() {
        return new Interval(new DateTime(dateFrom), new DateTime(dateTo));
    }


    // A ReadableInterval always has an end, so this overload cannot make the range open-ended.
    public void setDates(final ReadableInterval dateInterval) {
        setDates(dateInterval.getStart().toDate(), dateInterval.getEnd().toDate());
    }

    public void setDates(@org.jetbrains.annotations.NotNull final Date newDateFrom, @Nullable final Date newDateTo) {
        // Only an end strictly before the start is rejected: from day 10 to day 9 throws, while
        // from day 10 to day 10 passes.
        if ((newDateTo != null) && newDateTo.before(newDateFrom)) {
            throw Exceptions.illegalArgument("Attempt to specify DateFrom (%s) > DateTo (%s)", newDateFrom, newDateTo);
        }
        boolean changedFrom = !DateUtils.areEqual(this.dateFrom, newDateFrom);
        boolean changedTo = !DateUtils.areEqual(this.dateTo, newDateTo);
        // If neither bound changes, nothing happens: no updating(), no period checks and no new
        // modifiedInfo.
        if (changedFrom || changedTo) {
            updating();

            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // обе границы возможно пересчитаны, обе надо проверить
            if (changedFrom) {
                // Both the old and the new dateFrom are checked, so a bound can neither leave nor
                // enter a date that assertDateInPeriod refuses.
                em.assertDateInPeriod(this.dateFrom);
                em.assertDateInPeriod(newDateFrom);
            }
            if (changedTo) {
                //  для нулла проверка не производится
                if (this.dateTo != null)
                    em.assertDateInPeriod(this.dateTo);
                if (newDateTo != null)
                    em.assertDateInPeriod(newDateTo);
            }

            // The assignment runs as the modification handed to runWithRecompute, so the subclass
            // hook decides what happens around it; the dates are copied again here.
            runWithRecompute(() -> {
                this.dateFrom = DateUtils.copyDate(newDateFrom);
                this.dateTo = DateUtils.copyDate(newDateTo);
            });

            // The modification stamp is taken only after the new dates are in place.
            setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            update();
        }
    }

    // If the subclass hook leads back into this method on the same entry, for example through a
    // nested setDates, the flag is already set and that inner modification runs directly instead
    // of entering the hook a second time.
    public void runWithRecompute(@org.jetbrains.annotations.NotNull Runnable modification) {
        if (isRecomputeInProgress) {
            // если уже есть пересчет в нашем стеке вызовов, просто выполняем действие
            modification.run();
        } else {
            // отмечаемся, что пересчет начат, чтобы вложенные вызовы выполнялись напрямую
            isRecomputeInProgress = true;
            try {
                runWithRecomputeOverride(modification);
            } finally {
                // The reset sits in finally, so a hook that throws does not leave later calls
                // stuck on the direct path.
                isRecomputeInProgress = false;
            }
        }
    }

    // The dates change only if the implementation calls modification.run(); it is never invoked
    // while another recompute on this entry is on the stack.
    protected abstract void runWithRecomputeOverride(@org.jetbrains.annotations.NotNull Runnable modification);

    public Date getCreated() {
        return created;
    }

    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    // Unlike the other setters, this one does not call updating() or update().
    public void setModifiedInfo(OperationInfo modifiedInfo) {
        this.modifiedInfo = modifiedInfo;
    }

    public void setCreated(Date created) {
        this.created = DateUtils.copyDate(created);
    }

    @Nullable
    public Role getRole() {
        return role;
    }

    
    // An explicit role wins; otherwise the PaymentTable is asked for the employee's strategy at
    // the start of dateFrom's day, and the main role of its specification is returned, or null if
    // there is no strategy.
    @Nullable
    public Role getEffectiveRole() {
        if (role != null)
            return role;

        PaymentStrategy paymentStrategy = RestoServiceLocator.get(PaymentTable.class).getByDate(employee, DateUtils.toStartOfTheDay(dateFrom));
        if (paymentStrategy != null) {
            return paymentStrategy.getSpecification().getMainRole();
        }
        return null;
    }

    
    // Adds the employee's main role as the last fallback; the result can still be null.
    @Nullable
    public Role getEffectiveRoleOrMainRole() {
        Role effectiveRole = getEffectiveRole();
        return effectiveRole != null ? effectiveRole : employee.getMainRole();
    }

    public void setRole(@Nullable Role role) {
        updating();
        this.role = role;
        update();
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Reports an inverted range to info instead of throwing, using the same rule as setDates,
        // so equal dates pass.
        if (dateTo != null && dateFrom.after(dateTo)) {
            info.error(String.format("Invalid period [%s; %s]", dateFrom, dateTo));
        }
    }

    // Each Property string matches the name of the field it refers to.
    public static final ComparableProperty<Date> DATE_FROM = new ComparableProperty<>("dateFrom");

    public static final ComparableProperty<Date> DATE_TO = new ComparableProperty<>("dateTo");

    public static final Property<User> EMPLOYEE = new Property<>("employee");

    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");

    public static final Property<DepartmentEntity> SALARY_DEPARTMENT = new Property<>("salaryDepartment");

    // These functions read the fields directly; FUNCTION_DATE_TO yields null for an open-ended
    // entry.
    public static final Function<EmployeeIntervalEntry, Date> FUNCTION_DATE_FROM = new Function<EmployeeIntervalEntry, Date>() {
        @Override
        public Date apply(EmployeeIntervalEntry entry) {
            return entry.dateFrom;
        }
    };

    public static final Function<EmployeeIntervalEntry, Date> FUNCTION_DATE_TO =  new Function<EmployeeIntervalEntry, Date>() {
        @Override
        public Date apply( EmployeeIntervalEntry entry) {
            return entry.dateTo;
        }
    };

    public static final Function<EmployeeIntervalEntry, DateInterval> FUNCTION_DATE_INTERVAL = new Function<EmployeeIntervalEntry, DateInterval>() {
        @Override
        public DateInterval apply(EmployeeIntervalEntry entry) {
            return entry.getDateInterval();
        }
    };

    // Sorts by dateFrom in natural Date order; Guava's natural ordering throws on a null dateFrom.
    public static final Ordering<EmployeeIntervalEntry> ORDERING_DATE_FROM =
            Ordering.natural().onResultOf(FUNCTION_DATE_FROM);

    public static final Function<EmployeeIntervalEntry, User> FUNCTION_EMPLOYEE =  new Function<EmployeeIntervalEntry, User>() {
        @Override
        public User apply(EmployeeIntervalEntry entry) {
            return entry.getEmployee();
        }
    };

    public static final Function<EmployeeIntervalEntry, DepartmentEntity> FUNCTION_DEPARTMENT =  new Function<EmployeeIntervalEntry, DepartmentEntity>() {
        @Override
        public DepartmentEntity apply(EmployeeIntervalEntry entry) {
            return entry.getDepartment();
        }
    };

}
