/*
 * Persists the current upgrade stage as a single ServerUpgradeStatus, changed through setStatus,
 * which places the assignment between updating() and update(). Stages are ordered by declaration,
 * so callers can compare them with isGreaterOrEquals.
 */
package resto.front.upgrade.settings;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ServerUpgradeState extends PersistedEntity {
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ServerUpgradeStatus status;

    /**
     * Sets status to null despite the not-null mark, so getStatus can return null for an instance
     * built this way.
     */
    @ConstructorWithoutArgs
    protected ServerUpgradeState() {
        status = null;
    }

    public ServerUpgradeState(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull ServerUpgradeStatus status) {
        super(id);
        this.status = status;
    }

    @org.jetbrains.annotations.NotNull
    public ServerUpgradeStatus getStatus() {
        return status;
    }

    public void setStatus(@org.jetbrains.annotations.NotNull ServerUpgradeStatus status) {
        updating();
        this.status = status;
        update();
    }

    @Override
    protected String toStringOverride() {
        return String.format("%s {%s}", super.toStringOverride(), status);
    }
}
