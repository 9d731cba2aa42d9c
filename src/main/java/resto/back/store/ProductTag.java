/*
 * Defines a tag with a localizable name that belongs to one tag group; tags are cached as root
 * entities through the persisted-entity loader, and the group link is marked updatable, so it can
 * be reassigned after creation.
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
 * Тег продукта; теги объединены в группы ({@link ProductTagGroup}).
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductTag extends LocalizableNamePersistedEntity {

    @Updatable
    @NotNull
    private ProductTagGroup productTagGroup;

    @ConstructorWithoutArgs
    protected ProductTag() {
        // Null only in this loading form; the public constructor and the setter both take a
        // non-null group.
        productTagGroup = null;
    }

    public ProductTag(Guid id, @NotNull String name, @NotNull ProductTagGroup productTagGroup) {
        super(id, name);
        this.productTagGroup = productTagGroup;
    }

    @NotNull
    public ProductTagGroup getProductTagGroup() {
        return productTagGroup;
    }

    public void setProductTagGroup(@NotNull ProductTagGroup productTagGroup) {
        this.productTagGroup = productTagGroup;
    }
}
