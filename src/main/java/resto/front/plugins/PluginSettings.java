/*
 * Stores one plugin's settings as a persisted, root-cached entity that is loaded through
 * PersistedEntityLoader. It holds a required plugin key, an optional id of the entity the settings
 * are bound to, and a version, display name and raw string value. Only version, display name and
 * raw value carry the Updatable marker.
 */
package resto.front.plugins;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PluginSettings extends PersistedEntity {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid pluginKey;

    /**
     * Null when the settings are not bound to any entity, and getBoundEntityId returns that null
     * unchanged.
     */
    @Nullable
    private Guid boundEntityId;

    @Updatable
    private int version;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String displayName;

    /**
     * Kept as an uninterpreted string, since nothing in this class parses it.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String rawValue;

    /**
     * Leaves every field unset, with null references and a version of 0, for callers that must
     * build an instance without arguments.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected PluginSettings() {
    }

    /**
     * Stores the arguments exactly as given; the NotNull annotations are not checked by this
     * constructor.
     */
    public PluginSettings(@org.jetbrains.annotations.NotNull Guid pluginKey, @Nullable Guid boundEntityId, int version, @org.jetbrains.annotations.NotNull String displayName, @org.jetbrains.annotations.NotNull String rawValue) {
        this.pluginKey = pluginKey;
        this.boundEntityId = boundEntityId;
        this.version = version;
        this.displayName = displayName;
        this.rawValue = rawValue;
    }

    public @org.jetbrains.annotations.NotNull Guid getPluginKey() {
        return pluginKey;
    }

    public @Nullable Guid getBoundEntityId() {
        return boundEntityId;
    }

    public int getVersion() {
        return version;
    }

    public @org.jetbrains.annotations.NotNull String getDisplayName() {
        return displayName;
    }

    public @org.jetbrains.annotations.NotNull String getRawValue() {
        return rawValue;
    }
}
