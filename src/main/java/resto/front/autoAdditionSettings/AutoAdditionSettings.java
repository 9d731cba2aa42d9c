/*
 * Keeps all auto-addition items in one cached persisted entity; every instance gets the id that
 * Guid.named returns for the fixed name "AutoAdditionSettings".
 */
package resto.front.autoAdditionSettings;

import com.google.common.collect.Lists;

import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class AutoAdditionSettings extends PersistedEntity {

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull private final List<AutoAdditionSettingsItem> items = Lists.newArrayList();

    public AutoAdditionSettings() {
        super(Guid.named("AutoAdditionSettings"));
    }

    @org.jetbrains.annotations.NotNull
    public List<AutoAdditionSettingsItem> getItems() {
        // Returns the live list, so items are added or removed through it; the final field means
        // the list itself is never replaced.
        return items;
    }
}
