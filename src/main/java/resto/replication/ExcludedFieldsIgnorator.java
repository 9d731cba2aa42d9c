/*
 * Replication processor for cached entities that repairs the fields a replication config excludes.
 * It loads the local entity with the same class and id from the EntityManager. Excluded fields are
 * copied back from that local entity onto the incoming one, or cleared when no local entity
 * exists. The entity is never filtered out: the result is always REPLICATE.
 */
package resto.replication;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Компонент, восстанавливающий исключённые из репликации поля сущностей по данным из EntityManager.
 */
public class ExcludedFieldsIgnorator extends AbstractDataProcessor<CachedEntity> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final EntityManager entityManager;

    public ExcludedFieldsIgnorator(EntityManager entityManager) {
        super(CachedEntity.class);
        this.entityManager = entityManager;
    }

    @NotNull
    @Override
    public EntityReplicationAction processReplicatable(
            @NotNull CachedEntity entity, ReplicationContext replicationContext) {
        // Without a context or a config there is no way to know which fields are excluded, so the
        // entity passes through as received.
        if (replicationContext != null && replicationContext.getReplicationConfig() != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Restoring skipped fields for entity: " + entity);
            }
            CachedEntity attachedEntity = entityManager.get(entity.getClass(), entity.getId());
            if (LOG.isTraceEnabled()) {
                LOG.trace("Corresponding entity from EntityManager: " + attachedEntity);
            }
            ClassDescription classDescription =
                    replicationContext.getReplicationConfig().getDescriptionForClass(entity.getClass());
            // Classes the config does not describe are left untouched.
            if (classDescription != null) {
                if (attachedEntity != null) {
                    classDescription.restoreIgnoredFields(entity, attachedEntity);
                } else {
                    // With no local counterpart there is nothing to restore from. The excluded
                    // fields are nulled so the entity does not keep the sender's values for them.
                    classDescription.nullExcludedFields(entity);
                }
            }
        }
        return EntityReplicationAction.REPLICATE;
    }
}
