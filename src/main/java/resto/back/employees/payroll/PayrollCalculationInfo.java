/*
 * Defines the pay terms of one employee for a period: hourly rate, fixed salary, salary
 * department, role and schedule type, with settable dates. equalsIgnoringDates compares two such
 * records on everything except the period.
 */
package resto.back.employees.payroll;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.front.Role;
import resto.front.User;
import resto.utils.DecimalUtils;

public interface PayrollCalculationInfo {

    BigDecimal getPaymentPerHour();

    BigDecimal getSteadySalary();

    DepartmentEntity getSalaryDepartment();

    void setSalaryDepartment(@Nullable DepartmentEntity salaryDepartment);

    User getEmployee();

    @Nullable
    Role getRole();

    void setRole(Role role);

    RoleScheduleType getScheduleType();

    void setScheduleType(RoleScheduleType scheduleType);

    Date getDateFrom();

    void setDateFrom(Date dateFrom);

    Date getDateTo();

    void setDateTo(Date dateTo);

    /**
     * Two nulls are equal and a single null is not; otherwise amounts are compared with
     * DecimalUtils.areEqual, department, employee and role with Objects.equals, and schedule type
     * by reference, while dateFrom and dateTo are ignored. So two records with the same terms for
     * different months count as equal.
     */
    static boolean equalsIgnoringDates(@Nullable PayrollCalculationInfo first, @Nullable PayrollCalculationInfo second) {
        if (first == null) {
            return second == null;
        }

        if (second == null) {
            return false;
        }

        if (first == second) {
            return true;
        }

        return DecimalUtils.areEqual(first.getPaymentPerHour(), second.getPaymentPerHour()) &&
                DecimalUtils.areEqual(first.getSteadySalary(), second.getSteadySalary()) &&
                Objects.equals(first.getSalaryDepartment(), second.getSalaryDepartment()) &&
                Objects.equals(first.getEmployee(), second.getEmployee()) &&
                Objects.equals(first.getRole(), second.getRole()) &&
                (first.getScheduleType() == second.getScheduleType());
    }
}
