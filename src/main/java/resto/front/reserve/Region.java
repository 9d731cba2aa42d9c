/*
 * Cached persisted entity for a city district. Its only field is an updatable name, which toString
 * returns unchanged.
 */
package resto.front.reserve;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Район города (для адресов доставки и клиентов).
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Region extends PersistedEntity {

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;

    /**
     * Leaves name null until it is populated, so toString returns null until then.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public Region() {
    }

    public @org.jetbrains.annotations.NotNull String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
