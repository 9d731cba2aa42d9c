/*
 * A root-cached persisted entity for a delivery city: a required name set at construction, and an
 * optional external id that can be changed later.
 */
package resto.front.address;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Город доставки.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class City extends PersistedEntity {

    /**
     * This class has no setter for the name; only the constructor assigns it.
     */
    @Updatable
    @NotNull
    private String name;

    /** Идентификатор города в КЛАДР */
    @Updatable
    @DefaultNull
    @Nullable
    private String externalId;

    @ConstructorWithoutArgs
    protected City() {
    }

    public City(@NotNull Guid id, @NotNull String name) {
        super(id);
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(@Nullable String externalId) {
        this.externalId = externalId;
    }

    /**
     * Returns the bare name, so a city named Tver prints as Tver.
     */
    @Override
    public String toString() {
        return name;
    }
}
