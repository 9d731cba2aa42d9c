/*
 * A root-cached persisted entity that pairs a localized name, handed to the superclass, with an
 * EDI system type that is marked updatable and returned unchanged by its getter.
 */
package resto.edi.systems;

import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

/**
 * Система электронного документооборота (EDI), через которую идёт обмен заказами и накладными с поставщиком.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class EdiSystem extends LocalizableNamePersistedEntity {
    @Updatable
    private EdiSystemType systemType;

    /**
     * Leaves systemType null when the entity is built without arguments.
     */
    protected EdiSystem() {
    }

    public EdiSystem(Guid id, EdiSystemType systemType, LocalizedMessages nameResourceId) {
        super(id, nameResourceId);
        this.systemType = systemType;
    }

    public EdiSystemType getSystemType() {
        return systemType;
    }
}
