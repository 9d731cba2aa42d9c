/*
 * Stamps a node id into the lastModifyNode property of replicatable entities as they are written
 * to the database. processWith stores a function in a transaction-local slot and then runs the
 * task. The listener added in initialize reads that slot on every save and dirty flush, and
 * overwrites the matching entry of the state array with the function's result for the entity id.
 * initialize must run before dispose, and processWith must run inside the transaction whose writes
 * it should affect.
 */
package resto.replication.modifyingnode;

import com.google.common.base.Function;

import java.io.Serializable;

import net.jcip.annotations.ThreadSafe;

import org.hibernate.type.Type;

import resto.config.ServerComponent;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.SyncEntityToDbListener;
import resto.db.TransactionLocal;
import resto.replication.Replicatable;
import resto.utils.log4j.RestoLogger;

@ThreadSafe
public class DbModifyingNodeManager implements ServerComponent, SpecificModifyingNodeTemplate {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Set only in initialize; it stays null until then.
     */
    private EntityManagerEventListener eventListener;

    private final DbEntityManager entityManager;
    /**
     * Holding the function per transaction lets different transactions supply different node
     * mappings without interfering.
     */
    private final TransactionLocal<Function<Guid, Guid>> txLocalLastModifyNodeFunction;

    public DbModifyingNodeManager(DbEntityManager entityManager) {
        this.entityManager = entityManager;
        txLocalLastModifyNodeFunction = entityManager.newTransactionLocal("DbModifyingNodeManager.txLocalLastModifyNodeFunction");
    }

    @Override
    public void initialize() {
        // The listener exists only after initialize; dispose before initialize passes null to
        // removeDbListener.
        eventListener = new EntityManagerEventListener();
        entityManager.addDbListener(eventListener);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Subscribed %s on %s", this, entityManager));
        }
    }

    @Override
    public void dispose() {
        entityManager.removeDbListener(eventListener);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Unsubscribed %s from %s", this, entityManager));
        }
    }

    private class EntityManagerEventListener implements SyncEntityToDbListener {
        @Override
        public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
            // Inserts and updates share one path, so both write the same node id.
            return changeLastModifyNode(entity, state, propertyNames);
        }

        @Override
        public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
            return changeLastModifyNode(entity, currentState, propertyNames);
        }

        @Override
        public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
            // do nothing
        }

        private boolean changeLastModifyNode(Object entity, Object[] state, String[] propertyNames) {
            boolean wasStateModified = false;
            // The slot is read once per event; it is null when processWith has not run in this
            // transaction.
            Function<Guid, Guid> lastModifyNodeFunction = txLocalLastModifyNodeFunction.get();
            // Non-replicatable entities pass through untouched and the method reports no change.
            if (entity instanceof Replicatable) {
                Replicatable replicatable = (Replicatable) entity;
                for (int i = 0; i < propertyNames.length; i++) {
                    // The property is matched by exact name, and the loop walks every name, so the
                    // index lines up with the state array.
                    if ("lastModifyNode".equals(propertyNames[i])) {
                        // With no function set, the property is written as null rather than left
                        // as it was.
                        Guid lastModifyNodeId = (lastModifyNodeFunction == null) ? null : lastModifyNodeFunction.apply(replicatable.getId());
                        state[i] = lastModifyNodeId;
                        if (LOG.isTraceEnabled()) {
                            LOG.trace(String.format("changed DB lastModifyNode to %s for %s", state[i], replicatable));
                        }
                        wasStateModified = true;
                    }
                }
            }
            // The return reports whether the state array was changed in place, so the caller knows
            // to use the edited values.
            return wasStateModified;
        }

    }

    @Override
    public void processWith(Runnable task, Function<Guid, Guid> lastModifyNodeFunction) {
        // The slot is not cleared after the task, so the function keeps applying to later saves
        // and flushes in the same transaction.
        txLocalLastModifyNodeFunction.set(lastModifyNodeFunction);
        task.run();
    }

}
