/*
 * Named, persisted and cached budget article with no fields of its own; budget items refer to it
 * as their counter account.
 */
package resto.back.reports.budget;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Статья бюджета, по которой планируются суммы в позициях бюджета.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class BudgetPlanItemAccount extends LocalizableNamePersistedEntity {

    /**
     * Protected argument-free constructor; the public one is what sets id and name.
     */
    @ConstructorWithoutArgs
    protected BudgetPlanItemAccount() {
    }

    public BudgetPlanItemAccount(Guid id, String name) {
        super(id, name);
    }
}
