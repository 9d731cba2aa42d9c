/*
 * Decides whether a cached entity is replicated, based mainly on which node last modified it and
 * on whether source or target is the chain. The checks run in order and the first match wins:
 * forced classes, entities with no last-modifying node, entities missing locally that fall in the
 * current period, the source's own entities going to the chain, and chain entities not last
 * modified by the target. Any other entity is not replicated.
 */
package resto.replication.processor;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.index.IntervalCriteria;
import resto.replication.ClassDescription;
import resto.replication.ReplicationContext;
import resto.replication.ServerNode;

public class CurrentNodeFilterProcessor extends AbstractDataProcessor<CachedEntity> {
    private final EntityManager entityManager;
    /**
     * The injected manager is used only for the local existence check; the current period comes
     * from the service locator's manager.
     */
    public CurrentNodeFilterProcessor(EntityManager entityManager) {
        super(CachedEntity.class);
        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
        ClassDescription classDescription = replicationContext.getReplicationConfig().getDescriptionForClass(entity.getClass());

        ServerNode sourceNode = replicationContext.getSourceTargetPair().getSource();
        ServerNode targetNode = replicationContext.getSourceTargetPair().getTarget();

        // Classes configured for forced replication skip every ownership check.
        if (classDescription.isForceReplication()) {
            return EntityReplicationAction.REPLICATE;
        }
        // Если объект не имеет владельца, реплицируем его
        if (entity.getLastModifyNode() == null) {
            return EntityReplicationAction.REPLICATE;
        }
        // реплицируем отсутствующие локально объекты текущего периода
        if (mustBeSaved(entity)) {
            return EntityReplicationAction.REPLICATE;
        }
        // Объекты текущей кофейки реплицируем на чейн
        if (targetNode.isChainNode() && entity.getLastModifyNode().equals(sourceNode.getGuid())) {
            return EntityReplicationAction.REPLICATE;
        }
        // Объекты с чейна, не принадлежащие текущей кофейке реплицируем
        if (sourceNode.isChainNode() && !entity.getLastModifyNode().equals(targetNode.getGuid())) {
            return EntityReplicationAction.REPLICATE;
        }

        // Reached when neither node is the chain, or when, for example, an entity bound for the
        // chain was last modified by a node other than the source.
        return EntityReplicationAction.NOT_REPLICATE;
    }

    /**
     * True only when the entity is absent locally, its loader keeps it in memory, and it falls
     * inside the current period.
     */
    private boolean mustBeSaved(CachedEntity entity) {
        CachedEntity localEntity = entityManager.get(entity.getClass(), entity.getId());
        if (localEntity != null) {
            return false;
        }

        CachedEntityLoader<? super CachedEntity> loader = AllEntityLoaders.getEntityLoader(entity.getClass());
        IntervalCriteria<Date> currentPeriod = RestoServiceLocator.get(EntityManager.class).getCurrentPeriod(true);

        return loader.isCachedInMemory(entity) && loader.isInInterval(entity, currentPeriod);
    }
}
