/*
 * Named, persisted and cached allergen group entity carrying a code, which it exposes through the
 * WithCode interface.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.WithCode;

/**
 * Группа аллергенов, которую можно указать у продукта.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class AllergenGroup extends LocalizableNamePersistedEntity implements WithCode {
    @Updatable
    @NotNull
    private String code;

    protected AllergenGroup() {
        code = null;
    }

    public AllergenGroup(@NotNull Guid id, @NotNull String code, @NotNull String name) {
        super(id, name);
        this.code = code;
    }

    @Override
    @NotNull
    public String getCode() {
        return code;
    }

    public void setCode(@NotNull String code) {
        this.code = code;
    }
}
