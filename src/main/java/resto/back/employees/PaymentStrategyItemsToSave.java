/*
 * Data holder that groups an employee, an optional salary department and a list of payment
 * strategy specification items. The list field is final and starts empty, so it changes only
 * through addSpecificationItem and clearSpecificationItems. Readers get an unmodifiable view of
 * it.
 */
package resto.back.employees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;

@DataClass
public class PaymentStrategyItemsToSave {
    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    private User employee;
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType") @Nullable
    private DepartmentEntity salaryDepartment;
    @NotNull @org.jetbrains.annotations.NotNull
    private final List<PaymentStrategySpecificationItem> specificationItems = new ArrayList<>();

    public User getEmployee() {
        return employee;
    }

    public void setEmployee(User employee) {
        this.employee = employee;
    }

    public @Nullable DepartmentEntity getSalaryDepartment() {
        return salaryDepartment;
    }

    public void setSalaryDepartment(@Nullable DepartmentEntity salaryDepartment) {
        this.salaryDepartment = salaryDepartment;
    }

    public @org.jetbrains.annotations.NotNull List<PaymentStrategySpecificationItem> getSpecificationItemsUnmodifiable() {
        // The view cannot be modified through the returned reference, but it shows later adds and
        // clears because it wraps the live list.
        return Collections.unmodifiableList(specificationItems);
    }

    public void addSpecificationItem(@org.jetbrains.annotations.NotNull PaymentStrategySpecificationItem item) {
        specificationItems.add(item);
    }

    public void clearSpecificationItems() {
        // Empties the list in place, so views returned earlier also become empty.
        specificationItems.clear();
    }
}
