package resto.utils.entitylock;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.db.Entity;
import resto.db.Guid;
import resto.utils.log4j.RestoLogger;

/**
 * Менеджер, который ничего не блокирует (блокировки отключены); действия выполняются один раз.
 */
public class EntityLockManagerNull implements EntityLockManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String name;

    /**
     * @param name для чего отключены блокировки (для лога)
     */
    public EntityLockManagerNull(@NotNull String name) {
        this.name = name;
        // Logged once per instance, so the log shows where locking is off.
        LOG.info.format("Entity advisory locking is disabled for %s", name);
    }

    @Override
    public void lock(@NotNull Class<? extends Entity> cls, @NotNull Guid id) {
        // блокировки отключены
    }

    @Override
    public void lockEntity(@NotNull Entity entity) {
        // блокировки отключены
    }

    @Override
    public void lockAllEntities(@NotNull Collection<? extends Entity> entities) {
        // блокировки отключены
    }

    @Override
    public void execRetry(long retryDelayMillis, @NotNull Runnable action) {
        // No lock conflicts can happen here, so the action runs once with no retry, and
        // retryDelayMillis is unused. Exceptions from the action pass straight to the caller.
        action.run();
    }

    @Override
    public String toString() {
        return "EntityLockManagerNull(" + name + ")";
    }
}
