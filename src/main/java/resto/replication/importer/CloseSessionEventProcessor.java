/*
 * Handles close-session events during replication. When such an event is about to be deleted, it
 * first undoes the event's incentive calculation and then deletes the event through its own entity
 * manager.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.IncentiveCalculation;
import resto.back.sales.CloseSessionEvent;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class CloseSessionEventProcessor extends AbstractDataProcessor<CloseSessionEvent> {

    private IncentiveCalculation incentiveCalculation;

    private EntityManager entityManager;

    protected CloseSessionEventProcessor(
            EntityManager entityManager, IncentiveCalculation incentiveCalculation) {
        super(CloseSessionEvent.class);
        this.incentiveCalculation = incentiveCalculation;
        this.entityManager = entityManager;
    }

    @Override
    public boolean beforeEntityDeletion(
            @NotNull CloseSessionEvent entity, ReplicationContext replicationContext) {
        // Incentive effects are undone first, while the event is still stored, and only then is
        // the event removed; true is returned after both steps.
        incentiveCalculation.undoProcess(entity);
        entityManager.delete(entity);
        return true;
    }
}
