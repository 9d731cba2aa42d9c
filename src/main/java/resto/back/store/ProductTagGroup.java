/*
 * A cached, persisted tag group with a localizable name and one updatable flag. The flag says
 * whether several tags of the group may be chosen at once. The setter changes the flag between
 * updating() and update(), so the change goes through the entity's update cycle.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Группа тегов
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductTagGroup extends LocalizableNamePersistedEntity {

    @Updatable
    private boolean canSelectMultipleTags;

    @ConstructorWithoutArgs
    protected ProductTagGroup() {
    }

    public ProductTagGroup(Guid id, @NotNull String name,
                           boolean canSelectMultipleTags) {
        super(id, name);
        this.canSelectMultipleTags = canSelectMultipleTags;
    }

    public boolean isCanSelectMultipleTags() {
        return canSelectMultipleTags;
    }

    /**
     * The assignment must stay between updating() and update(). Writing the field directly would
     * skip that update cycle.
     */
    public void setCanSelectMultipleTags(boolean canSelectMultipleTags) {
        updating();
        this.canSelectMultipleTags = canSelectMultipleTags;
        update();
    }
}
