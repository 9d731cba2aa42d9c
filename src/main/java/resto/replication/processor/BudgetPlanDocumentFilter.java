/*
 * Department filter for budget plan items that reports exactly one department per item, the item's
 * own, wrapped in a one-element list.
 */
package resto.replication.processor;

import java.util.Arrays;
import java.util.Collection;

import resto.back.reports.budget.BudgetPlanItem;
import resto.chain.corporation.DepartmentEntity;

public class BudgetPlanDocumentFilter extends AbstractDepartmentableFilter<BudgetPlanItem> {

    public BudgetPlanDocumentFilter() {
        super(BudgetPlanItem.class);
    }

    @Override
    public Collection<? extends DepartmentEntity> getDepartments(BudgetPlanItem budgetPlanItem) {
        return Arrays.asList(budgetPlanItem.getDepartment());
    }

}
