/*
 * Persistent singleton mapping for this processing type, fetched from the entity manager and used
 * by PlastekDriver to look up settings and to detach. Beyond the base mapping, it stores one
 * updatable flag, bonusEnabled, which defaults to true.
 */
package resto.front.card_processing.plastek;

import org.hibernate.validator.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.card_processing.CardProcessingMapping;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({"mapping", "sessions", "sessionStatus", "errors"})
public class PlastekMapping extends CardProcessingMapping<PlastekDriver, PlastekTerminalSettings> {

    public static PlastekMapping getInstance() {
        return RestoServiceLocator.get(EntityManager.class).getSingleton(PlastekMapping.class);
    }

    protected PlastekMapping() {
    }

    // Creating a mapping with an id persists it at once under the name passed to the base class.
    public PlastekMapping(Guid id) {
        super(id, "Plastek");
        save();
    }
    
    @NotNull @Updatable
    private boolean bonusEnabled = true;

    public boolean isBonusEnabled() {
        return bonusEnabled;
    }

    // Each change is written through update() immediately, so callers need no separate save.
    public void setBonusEnabled(boolean bonusEnabled) {
        this.bonusEnabled = bonusEnabled;
        update();
    }
}
