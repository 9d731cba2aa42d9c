/*
 * Persisted, cached budget entity with a name and a planning period set by two updatable dates.
 * Its items are not held in a field. getItems looks them up on each call among all BudgetPlanItem
 * entities, matching each item's budget id to this plan's id.
 */
package resto.back.reports.budget;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Бюджет на период. Позиции ({@link BudgetPlanItem}) — отдельные сущности со ссылкой на бюджет.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class BudgetPlan extends LocalizableNamePersistedEntity {
    @Updatable
    private Date dateFrom;

    @Updatable
    private Date dateTo;

    @ConstructorWithoutArgs
    protected BudgetPlan() {
    }

    public BudgetPlan(Guid id, String name, Date dateFrom, Date dateTo) {
        super(id, name);
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    /**
     * @return позиции этого бюджета
     */
    @NotNull
    public List<BudgetPlanItem> getItems() {
        // Scans every BudgetPlanItem from the EntityManager and keeps those whose budgetPlanId
        // equals this id. The list is rebuilt on each call, and items with a null budget id never
        // match.
        return RestoServiceLocator.get(EntityManager.class).getAll(BudgetPlanItem.class).stream()
                .filter(item -> getId().equals(item.getBudgetPlanId()))
                .collect(Collectors.toList());
    }
}
