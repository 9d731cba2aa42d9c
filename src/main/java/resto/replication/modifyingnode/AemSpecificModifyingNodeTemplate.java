/*
 * Sets the last-modify node on in-memory cached entities. A commit listener, registered once in
 * the constructor, flags every created or changed entity just before commit. processWith attaches
 * a second listener only while its task runs. On any event for a flagged entity, that listener
 * writes the node returned by the given function. Entities are therefore rewritten only inside
 * processWith, and only after a commit has flagged them.
 */
package resto.replication.modifyingnode;

import com.google.common.base.Function;

import java.util.Map;
import java.util.Set;

import resto.db.AbstractMemoryEntityManager;
import resto.db.AbstractObjectEventListener;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.TransactionCommitListener;

public class AemSpecificModifyingNodeTemplate implements SpecificModifyingNodeTemplate {
    private final AbstractMemoryEntityManager entityManager;

    public AemSpecificModifyingNodeTemplate(AbstractMemoryEntityManager entityManager) {
        this.entityManager = entityManager;
        entityManager.addBeforeTransactionCommitListener(new LastModifyNodeResetListener());
    }

    @Override
    public void processWith(Runnable task, Function<Guid, Guid> lastModifyNodeFunction) {
        // A new listener is made per call, so concurrent or nested calls each carry their own
        // function.
        LastModifyNodeRestoreListener listener = new LastModifyNodeRestoreListener(lastModifyNodeFunction);
        entityManager.addListener(CachedEntity.class, listener);
        try {
            task.run();
        } finally {
            // Removal in finally keeps the function from outliving the task, even when the task
            // throws.
            entityManager.removeListener(CachedEntity.class, listener);
        }
    }

    private static class LastModifyNodeRestoreListener extends AbstractObjectEventListener<CachedEntity> {
        private final Function<Guid, Guid> lastModifyNodeFunction;

        public LastModifyNodeRestoreListener(Function<Guid, Guid> lastModifyNodeFunction) {
            this.lastModifyNodeFunction = lastModifyNodeFunction;
        }

        @Override
        protected void onAny(CachedEntity entity) {
            // Entities without the flag are left alone, whatever event arrives.
            if (entity.isChangeLastModifyNode()) {
                Guid modifier = lastModifyNodeFunction.apply(entity.getId());
                entity.setLastModifyNode(modifier);
            }
        }
    }

    private static class LastModifyNodeResetListener implements TransactionCommitListener<CachedEntity> {
        @Override
        public void onCommit(Set<CachedEntity> created, Map<CachedEntity, ByValue<CachedEntity>> backup, Set<CachedEntity> deleted) {
            for (CachedEntity entity : created) {
                entity.setChangeLastModifyNode(true);
            }
            for (CachedEntity entity : backup.keySet()) {
                entity.setChangeLastModifyNode(true);
            }
        }
    }
}
