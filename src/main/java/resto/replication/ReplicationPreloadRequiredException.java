/*
 * Exception holding two sets of cached entities, those to preload and those uninitialized, plus a
 * logger for whoever handles it.
 */
package resto.replication;

import java.util.Set;

import resto.Err;
import resto.RestoException;
import resto.db.CachedEntity;
import resto.utils.log4j.RestoLogger;

@SuppressWarnings("serial")
public class ReplicationPreloadRequiredException extends RestoException {

    @org.jetbrains.annotations.NotNull
    private final Set<CachedEntity> preloadEntities;
    @org.jetbrains.annotations.NotNull
    private final Set<CachedEntity> uninitializedEntities;
    @org.jetbrains.annotations.NotNull
    private final RestoLogger logger;

    public ReplicationPreloadRequiredException(@org.jetbrains.annotations.NotNull Set<CachedEntity> preloadEntities,
                                        @org.jetbrains.annotations.NotNull Set<CachedEntity> uninitializedEntities,
                                        @org.jetbrains.annotations.NotNull RestoLogger logger) {
        // Counts are taken once here, e.g. 5 preload and 2 uninitialized give "Need to load 5
        // entities, including 2 uninitialized"; later changes to the sets do not update the
        // message.
        super(Err.RMS_38584_1, null, "Need to load %d entities, including %d uninitialized",
                preloadEntities.size(), uninitializedEntities.size());
        // Sets are stored as passed, not copied, so the caller and the exception share them.
        this.preloadEntities = preloadEntities;
        this.uninitializedEntities = uninitializedEntities;
        // Kept so a handler can log through the same logger the thrower used.
        this.logger = logger;
    }

    @org.jetbrains.annotations.NotNull
    public Set<CachedEntity> getPreloadEntities() {
        return preloadEntities;
    }

    @org.jetbrains.annotations.NotNull
    public Set<CachedEntity> getUninitializedEntities() {
        return uninitializedEntities;
    }

    @org.jetbrains.annotations.NotNull
    public RestoLogger getLogger() {
        return logger;
    }
}
