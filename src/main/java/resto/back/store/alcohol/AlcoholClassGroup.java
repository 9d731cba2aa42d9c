/*
 * Defines a named, coded group of alcohol classes, cached as a root entity; the code is what
 * WithCode exposes, and it is marked updatable, so setCode may change it after creation.
 */
package resto.back.store.alcohol;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.WithCode;

/**
 * Группа классов алкогольной продукции ({@link AlcoholClass}).
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
public class AlcoholClassGroup extends LocalizableNamePersistedEntity implements WithCode {
    @Updatable
    @NotNull
    private String code;

    @ConstructorWithoutArgs
    protected AlcoholClassGroup() {
        // The loading constructor leaves code null until the entity is filled, even though getCode
        // is declared non-null.
        code = null;
    }

    public AlcoholClassGroup(@NotNull Guid id, @NotNull String code, @NotNull String name) {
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
