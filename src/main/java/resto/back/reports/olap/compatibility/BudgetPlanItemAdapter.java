/*
 * On upgrade, nulls the counterAccount reference of a serialized BudgetPlanItem when no
 * BudgetPlanItemAccount with that id exists in the local database. Downgrade never touches the
 * XML. The entity manager is fetched from the service locator on each upgrade call rather than
 * held in a field.
 */
package resto.back.reports.olap.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.budget.BudgetPlanItemAccount;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Выставляет значение счета counterAccount статьи бюджета в null, если счета с таким id не существует.
 */
public class BudgetPlanItemAdapter implements ModelChangeAdapter {

    public static final String ID = "BudgetPlanItemAdapter";

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("BudgetPlanItem");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("BudgetPlanItem");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return ID;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue busgetPlanItem) {
        XMLValue counterAccount = busgetPlanItem.tryGetProperty("counterAccount");
        // A missing property or a null id leaves nothing to check, so the method returns false.
        if (counterAccount != null){
            Guid budgetPlanItemAccount = counterAccount.getGuidValue();
            if (budgetPlanItemAccount != null) {
                EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
                // Example: a counterAccount pointing to an id with no local account is set to null
                // and the method returns true. If the account exists, the reference stays and the
                // method returns false.
                if (entityManager.get(BudgetPlanItemAccount.class, budgetPlanItemAccount) == null) {
                    counterAccount.setGuidValue(null);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Nothing is downgraded, so this direction always reports no change.
        return false;
    }
}
