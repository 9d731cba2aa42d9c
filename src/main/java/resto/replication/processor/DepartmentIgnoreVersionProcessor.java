/*
 * Fetches the stored department through the service locator, not through an injected
 * EntityManager. The final replication decision is always delegated to the base processor,
 * whatever the direction.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;

/**
 * При импорте на сети подставляет присланному подразделению версию уже сохранённого локального подразделения.
 */
public class DepartmentIgnoreVersionProcessor extends AbstractDataProcessor<DepartmentEntity> {

    public DepartmentIgnoreVersionProcessor() {
        super(DepartmentEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DepartmentEntity entity, ReplicationContext replicationContext) {
        if(isImportingOnChain(replicationContext)) {
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            // Lookup uses the incoming entity's id. A department not yet stored locally gives
            // null, so a new department keeps the version it was sent with.
            DepartmentEntity local = entityManager.get(DepartmentEntity.class, entity.getId());
            if(local != null) {
                // Only the version is taken from the local copy. Every other field stays as
                // received.
                entity.setVersion(local.getVersion());
            }
        }
        return super.processReplicatable(entity, replicationContext);
    }
}
