/*
 * Holds a budget item's identifying values so items can be matched by content instead of entity
 * id, for example as map or set keys. The constructor reads the budget id, department, article and
 * date from the item once. equals and hashCode use the same four values and compare dates by their
 * millisecond time.
 */
package resto.back.reports.budget;

import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;

/**
 * Естественный ключ позиции бюджета: бюджет, подразделение, статья и дата.
 * Две позиции с равными ключами описывают одну и ту же плановую сумму.
 */
public class BudgetPlanItemNaturalKeyBean {
    private final Guid budgetPlanId;
    private final DepartmentEntity department;
    private final BudgetPlanItemAccount counterAccount;
    private final Date date;

    public BudgetPlanItemNaturalKeyBean(@NotNull BudgetPlanItem item) {
        this.budgetPlanId = item.getBudgetPlanId();
        this.department = item.getDepartment();
        this.counterAccount = item.getCounterAccount();
        this.date = item.getDate();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BudgetPlanItemNaturalKeyBean that = (BudgetPlanItemNaturalKeyBean) o;
        return Objects.equals(budgetPlanId, that.budgetPlanId)
                && Objects.equals(department, that.department)
                && Objects.equals(counterAccount, that.counterAccount)
                && Objects.equals(date == null ? null : date.getTime(), that.date == null ? null : that.date.getTime());
    }

    @Override
    public int hashCode() {
        // Hashes the time value, not the Date object, to stay consistent with equals.
        return Objects.hash(budgetPlanId, department, counterAccount, date == null ? null : date.getTime());
    }
}
