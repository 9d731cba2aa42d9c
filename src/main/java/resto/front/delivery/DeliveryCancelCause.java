/*
 * A root-cached persisted entity for a reason to cancel a delivery; its only data is an updatable
 * name, which toString also returns.
 */
package resto.front.delivery;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Причина отмены доставки.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DeliveryCancelCause extends PersistedEntity {

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;

    /**
     * Public and the only constructor, so no code in this class ever sets name.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public DeliveryCancelCause() {
    }

    public @org.jetbrains.annotations.NotNull String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
