/*
 * Persisted entity, indexed by department, that records the revenue tied to one employee under one
 * incentive program for one closed cash session. The constructors chain, so every non-empty
 * instance gets a new Guid and the employee, program and close event before revenue figures are
 * added. The department is copied from the close event, not passed in. Every setter except
 * setDepartment wraps its change in updating() and update(). The static Function constants expose
 * the getters for Guava collection utilities.
 */
package resto.incentive;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.SimpleDepartmentableEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.front.User;
import resto.utils.DecimalUtils;

@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@AccessType("field")
@TableIndexes({
        @TableIndex(columnNames = "department")
})
public class SessionRevenueEntry extends SimpleDepartmentableEntity {

    // Leaves every field null, so the non-null rules on employee, program and closeEvent hold only
    // once those fields are filled.
    @ConstructorWithoutArgs
    protected SessionRevenueEntry() {}

    // The department is taken from the close event, so an entry starts in the same department as
    // its session. A close event without a department throws NullPointerException, and the event
    // is included in the message.
    @SuppressWarnings("ConstantConditions")
    public SessionRevenueEntry(@org.jetbrains.annotations.NotNull final User employee,
                               @org.jetbrains.annotations.NotNull final IncentiveProgram program,
                               @org.jetbrains.annotations.NotNull final CloseSessionEvent closeEvent) {
        super(Guid.next());
        this.employee = employee;
        this.program = program;
        this.closeEvent = closeEvent;
        department = Objects.requireNonNull(closeEvent.getDepartment(),
                String.format("CloseSessionEvent is expected to always have department: %s", closeEvent));
    }

    // Also sets revenue, which may be null. revenueUnfiltered and workedMinutes stay null.
    public SessionRevenueEntry(final User employee,
                               final IncentiveProgram program,
                               @org.jetbrains.annotations.NotNull final CloseSessionEvent closeEvent,
                               @Nullable final BigDecimal revenue) {
        this(employee, program, closeEvent);
        this.revenue = revenue;
    }

    // Also sets revenueUnfiltered. workedMinutes is still null and can only be set through its
    // setter.
    public SessionRevenueEntry(final User employee,
                               final IncentiveProgram program,
                               @org.jetbrains.annotations.NotNull final CloseSessionEvent closeEvent,
                               final BigDecimal revenue,
                               @Nullable final BigDecimal revenueUnfiltered) {
        this(employee, program, closeEvent, revenue);
        this.revenueUnfiltered = revenueUnfiltered;
    }

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private User employee;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private IncentiveProgram program;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private CloseSessionEvent closeEvent;

    @Nullable
    private BigDecimal revenue;

    @Nullable
    private BigDecimal revenueUnfiltered;

    @Nullable
    private BigDecimal workedMinutes;

    // Not marked non-null: the constructors set it from the close event, but setDepartment can
    // later replace it with any value, including null.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity department;

    @org.jetbrains.annotations.NotNull
    public User getEmployee() {
        return employee;
    }

    // updating() runs before the field changes and update() runs after it. Unlike the BigDecimal
    // setters, these reference setters do this even when the same object is passed again.
    public void setEmployee(@org.jetbrains.annotations.NotNull final User employee) {
        updating();
        this.employee = employee;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public IncentiveProgram getProgram() {
        return program;
    }

    public void setProgram(@org.jetbrains.annotations.NotNull final IncentiveProgram program) {
        updating();
        this.program = program;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public CloseSessionEvent getCloseEvent() {
        return closeEvent;
    }

    public void setCloseEvent(@org.jetbrains.annotations.NotNull final CloseSessionEvent closeEvent) {
        updating();
        this.closeEvent = closeEvent;
        update();
    }

    @Nullable
    public BigDecimal getRevenue() {
        return revenue;
    }

    public void setRevenue(@Nullable final BigDecimal revenue) {
        // Skips the updating()/update() pair when DecimalUtils.areEqual reports the old and new
        // values equal, so assigning the same amount again records no change.
        if (!DecimalUtils.areEqual(revenue, this.revenue)) {
            updating();
            this.revenue = revenue;
            update();
        }
    }

    @Nullable
    public BigDecimal getRevenueUnfiltered() {
        return revenueUnfiltered;
    }

    public void setRevenueUnfiltered(@Nullable final BigDecimal revenueUnfiltered) {
        if (!DecimalUtils.areEqual(revenueUnfiltered, this.revenueUnfiltered)) {
            updating();
            this.revenueUnfiltered = revenueUnfiltered;
            update();
        }
    }

    @Nullable
    public BigDecimal getWorkedMinutes() {
        return workedMinutes;
    }

    public void setWorkedMinutes(@Nullable BigDecimal workedMinutes) {
        if (!DecimalUtils.areEqual(workedMinutes, this.workedMinutes)) {
            updating();
            this.workedMinutes = workedMinutes;
            update();
        }
    }

    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    // Assigns the field directly with no updating()/update() pair, unlike the other setters.
    @Override
    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

    @Override
    protected String toStringOverride() {
        // Shows the session's open date followed by the revenue, which prints as null when unset.
        return closeEvent.getOpenDate() + " " + revenue;
    }

    public static final Function<SessionRevenueEntry, User> FUNCTION_EMPLOYEE = SessionRevenueEntry::getEmployee;
    public static final Function<SessionRevenueEntry, IncentiveProgram>
            FUNCTION_PROGRAM = SessionRevenueEntry::getProgram;
    public static final Function<SessionRevenueEntry, BigDecimal>
            FUNCTION_REVENUE = SessionRevenueEntry::getRevenue;
    public static final Function<SessionRevenueEntry, BigDecimal>
            FUNCTION_REVENUE_UNFILTERED = SessionRevenueEntry::getRevenueUnfiltered;
    public static final Function<SessionRevenueEntry, BigDecimal>
            FUNCTION_WORKED_MINUTES = SessionRevenueEntry::getWorkedMinutes;
    public static final Function<SessionRevenueEntry, CloseSessionEvent>
            FUNCTION_SESSION = SessionRevenueEntry::getCloseEvent;
    // Passes the close event to IncentiveHelper's date function, so the date comes from the
    // session rather than from this entry.
    public static final Function<SessionRevenueEntry, Date>
            FUNCTION_SESSION_DATE = input -> IncentiveHelper.FUNCTION_SESSION_DATE_REVENUE.apply(input.getCloseEvent());

    // Returns a constant 0, because this entry keeps no item count.
    public int getItemsCount() {
        return 0;
    }
}
