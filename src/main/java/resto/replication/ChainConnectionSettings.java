/*
 * Persisted entity that holds one optional setting, the remote server settings for the chain
 * connection. The setter wraps the assignment in the base class's updating() and update() hooks,
 * and toString adds the settings to the base text.
 */
package resto.replication;

import org.jetbrains.annotations.Nullable;

import resto.db.EntityCachingPolicy;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@EntityCachingPolicy(excludeFrom = "ALL")
public class ChainConnectionSettings extends PersistedEntity {

    @Updatable
    @Nullable
    private RemoteServerSettings remoteServerSettings;

    @SuppressWarnings("UnusedDeclaration")
    protected ChainConnectionSettings() {
    }

    @SuppressWarnings("WeakerAccess")
    public ChainConnectionSettings(Guid id) {
        super(id);
    }

    @Nullable
    public RemoteServerSettings getRemoteServerSettings() {
        return remoteServerSettings;
    }

    public void setRemoteServerSettings(@Nullable RemoteServerSettings remoteServerSettings) {
        // The assignment must stay between updating() and update() so that the base entity
        // brackets the change.
        updating();
        this.remoteServerSettings = remoteServerSettings;
        update();
    }

    @Override
    protected String toStringOverride() {
        // A null value prints as " {null}".
        return super.toStringOverride() + String.format(" {%s}", remoteServerSettings);
    }
}
