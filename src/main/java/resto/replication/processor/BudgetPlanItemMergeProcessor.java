/*
 * Before a replicated budget plan item is saved, deletes any existing item of the same plan that
 * has a different id but the same natural key, so the incoming item takes its place instead of
 * sitting beside a duplicate.
 */
package resto.replication.processor;

import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.budget.BudgetPlan;
import resto.back.reports.budget.BudgetPlanItem;
import resto.back.reports.budget.BudgetPlanItemNaturalKeyBean;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;

public class BudgetPlanItemMergeProcessor extends AbstractDataProcessor<BudgetPlanItem> {
    public BudgetPlanItemMergeProcessor() {
        super(BudgetPlanItem.class);
    }

    @Override
    public void beforeEntitySavingOrUpdating(
            @NotNull BudgetPlanItem budgetPlanItem,
            ReplicationContext replicationContext) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        BudgetPlan existingBudgetPlan = em.get(BudgetPlan.class, budgetPlanItem.getBudgetPlanId());
        // A plan not yet stored has no items to collide with.
        if (existingBudgetPlan == null) {
            return;
        }

        Set<Guid> currItemIds = new HashSet<>(Collections2.transform(existingBudgetPlan.getItems(),
                CachedEntity.FUNCTION_ID));
        // An item whose id is already in the plan is an update of itself and needs no merge.
        if (!currItemIds.contains(budgetPlanItem.getId())) {
            // Guava's uniqueIndex throws IllegalArgumentException if two existing items share a
            // natural key.
            Map<BudgetPlanItemNaturalKeyBean, BudgetPlanItem> map = Maps.uniqueIndex(existingBudgetPlan.getItems(), item -> new BudgetPlanItemNaturalKeyBean(item));

            BudgetPlanItemNaturalKeyBean replicatingItem = new BudgetPlanItemNaturalKeyBean(budgetPlanItem);
            if (map.containsKey(replicatingItem)) {
                BudgetPlanItem existingItem = map.get(replicatingItem);
                existingItem.delete();
            }
        }

    }


}
