/*
 * Holds one role's pay setting inside a payment strategy specification: the role, its schedule
 * type, an hourly rate and a steady salary, with both amounts starting at zero. The role has no
 * setter, so it is fixed once built, while the schedule type and both amounts can be changed
 * later. Equality compares the amounts through DecimalUtils, and PaymentTable compares lists of
 * these items when it decides whether a changed strategy needs a recompute.
 */
package resto.back.employees;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.payroll.RoleScheduleType;
import resto.db.DataClassEntityField;
import resto.front.Role;
import resto.utils.DecimalUtils;

@DataClassEntityField
public class PaymentStrategySpecificationItem {

    @NotNull
    private Role role;

    @NotNull
    private RoleScheduleType scheduleType;

    @NotNull
    private BigDecimal paymentPerHour = BigDecimal.ZERO;

    @NotNull
    private BigDecimal steadySalary = BigDecimal.ZERO;

    /**
     * No-argument constructor: role and schedule type stay null until filled in by other means,
     * and both amounts stay at zero.
     */
    protected PaymentStrategySpecificationItem() {
        this.role = null;
        this.scheduleType = null;
    }

    public PaymentStrategySpecificationItem(@NotNull Role role, @NotNull RoleScheduleType scheduleType, @NotNull BigDecimal paymentPerHour, @NotNull BigDecimal steadySalary) {
        this.role = role;
        this.scheduleType = scheduleType;
        this.paymentPerHour = paymentPerHour;
        this.steadySalary = steadySalary;
    }
    
    @NotNull
    public Role getRole() {
        return role;
    }

    @NotNull
    public RoleScheduleType getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(@NotNull RoleScheduleType scheduleType) {
        this.scheduleType = scheduleType;
    }

    @NotNull
    public BigDecimal getPaymentPerHour() {
        return paymentPerHour;
    }

    public void setPaymentPerHour(@NotNull BigDecimal paymentPerHour) {
        this.paymentPerHour = paymentPerHour;
    }

    @NotNull
    public BigDecimal getSteadySalary() {
        return steadySalary;
    }

    public void setSteadySalary(@NotNull BigDecimal steadySalary) {
        this.steadySalary = steadySalary;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        PaymentStrategySpecificationItem that = (PaymentStrategySpecificationItem) o;
        // Role and schedule type are compared with Objects.equals, and the two amounts with
        // DecimalUtils.areEqual rather than BigDecimal.equals.
        return Objects.equals(role, that.role) &&
                Objects.equals(scheduleType, that.scheduleType) &&
                DecimalUtils.areEqual(paymentPerHour, that.paymentPerHour) &&
                DecimalUtils.areEqual(steadySalary, that.steadySalary);
    }

    @Override
    public int hashCode() {
        // The amounts are hashed through DecimalUtils.hashCode so the hash matches the
        // DecimalUtils.areEqual comparison in equals, as the hash contract needs items that are
        // equal there to hash alike.
        return Objects.hash(role, scheduleType, DecimalUtils.hashCode(paymentPerHour), DecimalUtils.hashCode(steadySalary));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("role", role)
                .add("scheduleType", scheduleType)
                .add("paymentPerHour", paymentPerHour)
                .toString();
    }
}
