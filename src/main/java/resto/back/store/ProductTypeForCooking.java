/*
 * A cached category for cooking product types, with a localizable name taken from a message
 * resource and a def flag. The full constructor saves the entity at once. setDef is a plain
 * assignment.
 */
package resto.back.store;

import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

/**
 * Категория для типа продуктов
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductTypeForCooking extends LocalizableNamePersistedEntity {

    private boolean def = false;

    public ProductTypeForCooking() {
        super();
    }

    public ProductTypeForCooking(Guid id, LocalizedMessages resourceId, boolean def) {
        super(id, resourceId);
        this.def = def;
        // save() comes last, so the entity is stored with its name and def already set.
        save();
    }

    public boolean isDef() {
        return def;
    }

    public void setDef(boolean def) {
        this.def = def;
    }
}
