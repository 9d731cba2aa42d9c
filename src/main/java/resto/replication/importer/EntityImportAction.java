/*
 * Two actions that share a two-phase order. perform runs the chain's before-hook and then writes
 * through the EntityManager. afterEntitiesProcessed runs the matching after-hook, and the abstract
 * contract places it after the actions on all imported entities are done, so after-hooks see the
 * whole import.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.replication.processor.DataProcessorsChain;

/**
 * Действие над импортируемой сущностью: сохранение или удаление, с вызовом процессоров до и после.
 */
public enum EntityImportAction {
    SAVE_OR_UPDATE {
        @Override
        public void perform(@NotNull CachedEntity entity, @NotNull DataProcessorsChain processorsChain) {
            // The hook runs before the merge, so a processor sees the entity before it is stored.
            processorsChain.beforeEntitySavingOrUpdating(entity);
            RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(entity);
        }

        @Override
        public void afterEntitiesProcessed(@NotNull CachedEntity entity, @NotNull DataProcessorsChain processorsChain) {
            // The after-hook is not called inside perform; it waits for the separate phase after
            // all entities.
            processorsChain.afterEntitySavedOrUpdated(entity);
        }
    },
    DELETE {
        @Override
        public void perform(@NotNull CachedEntity entity, @NotNull DataProcessorsChain processorsChain) {
            // The before-deletion hook runs while the entity is still present in storage.
            processorsChain.beforeEntityDeletion(entity);
            RestoServiceLocator.get(EntityManager.class).delete(entity);
        }

        @Override
        public void afterEntitiesProcessed(@NotNull CachedEntity entity, @NotNull DataProcessorsChain processorsChain) {
            // Deferred to the after-all-entities phase, like the save case.
            processorsChain.afterEntityDeleted(entity);
        }
    };

    /** Выполняет действие над сущностью. */
    public abstract void perform(@NotNull CachedEntity entity, @NotNull DataProcessorsChain processorsChain);

    /** Вызывается, когда действия выполнены над всеми импортируемыми сущностями. */
    public abstract void afterEntitiesProcessed(@NotNull CachedEntity entity, @NotNull DataProcessorsChain processorsChain);
}
