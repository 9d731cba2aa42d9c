package resto.back.store;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Пользовательский классификатор продуктов: список значений ({@link CustomCategoryValue}),
 * одно из которых можно указать у продукта.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CustomCategoryList extends LocalizableNamePersistedEntity {

    /**
     * The no-arg constructor is meant for the persistence layer. The public constructor needs only
     * a name.
     */
    @ConstructorWithoutArgs
    protected CustomCategoryList() {
    }

    public CustomCategoryList(@org.jetbrains.annotations.NotNull String name) {
        // Each call generates a new Guid, so two lists with the same name are still separate
        // entities.
        super(Guid.next(), name);
    }
}
