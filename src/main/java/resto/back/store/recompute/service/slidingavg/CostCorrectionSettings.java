/*
 * Persisted singleton holding the two cost-correction settings, created with a fixed named GUID so
 * every instance has the same identity. The defaults are distribution on and an empty cron, which
 * getCostCorrectionType reads as AUTO. Each setter brackets its change with updating() and
 * update() so the change is recorded, and returns this for chaining.
 */
package resto.back.store.recompute.service.slidingavg;

import org.hibernate.validator.NotNull;

import resto.db.DefaultBool;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CostCorrectionSettings extends PersistedEntity {

    private static final Guid GUID = Guid.named("CostCorrectionSettings");

    @Updatable
    @DefaultBool(true)
    private boolean distributeCostCorrections = true;

    @NotNull
    @Updatable
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private String costCorrectionCron = "";

    public CostCorrectionSettings() {
        super(GUID);
    }

    public boolean isDistributeCostCorrections() {
        return distributeCostCorrections;
    }

    public CostCorrectionSettings setDistributeCostCorrections(boolean distributeCostCorrections) {
        updating();
        this.distributeCostCorrections = distributeCostCorrections;
        update();
        return this;
    }

    @org.jetbrains.annotations.NotNull
    public String getCostCorrectionCron() {
        return costCorrectionCron;
    }

    public CostCorrectionSettings setCostCorrectionCron(@org.jetbrains.annotations.NotNull String costCorrectionCron) {
        updating();
        this.costCorrectionCron = costCorrectionCron;
        update();
        return this;
    }
}
