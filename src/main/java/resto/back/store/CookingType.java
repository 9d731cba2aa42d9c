/*
 * Stores a cooking type with a name or a localized resource name and a flag for whether it is the
 * default type.
 */
package resto.back.store;

import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CookingType extends LocalizableNamePersistedEntity {

    private boolean def = false; // является ли этот тип "по умолчанию"

    @SuppressWarnings("UnusedDeclaration")
    public CookingType() {
    }


    /**
     * Both argument constructors call save() once def is set, so creating one saves it; the
     * no-argument constructor does not.
     */
    public CookingType(Guid id, String name, boolean def) {
        super(id, name);
        this.def = def;
        save();
    }

    public CookingType(Guid id, LocalizedMessages resourceId, boolean def) {
        super(id, resourceId);
        this.def = def;
        save();
    }

    public boolean isDef() {
        return def;
    }

    public void setDef(boolean def) {
        this.def = def;
    }
}
