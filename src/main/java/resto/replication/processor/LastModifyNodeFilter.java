/*
 * Decides whether to replicate an entity back to the node that last modified it. When the export
 * setting is on, it drops such an entity only if the locally recorded last revision for this
 * source-target pair equals the revision the run starts from. Otherwise the entity replicates,
 * with a debug note.
 */
package resto.replication.processor;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.db.CachedEntity;
import resto.replication.ClassDescription;
import resto.replication.ReplicationContext;
import resto.replication.SourceTargetPair;
import resto.replication.dao.ReplicationDao;
import resto.utils.log4j.RestoLogger;

/**
 * Выбрасывает из репликации сущности, последний раз изменённые целевым узлом, при условии, что локальная последняя
 * ревизия для пары источник-цель совпадает с ревизией, с которой идёт репликация. Работает, только если включена
 * соответствующая настройка, и не действует на классы с принудительной репликацией.
 */
public class LastModifyNodeFilter extends AbstractDataProcessor<CachedEntity> {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    private final ReplicationDao replicationDao;
    private final RestoProperties restoProperties;

    protected LastModifyNodeFilter(RestoProperties properties, ReplicationDao replicationDao) {
        super(CachedEntity.class);
        restoProperties = properties;
        this.replicationDao = replicationDao;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
        // Force replication is checked first, so such classes bypass the setting and the revision
        // comparison.
        ClassDescription classDescription = replicationContext.getReplicationConfig().getDescriptionForClass(entity.getClass());
        if (classDescription.isForceReplication()) {
            return EntityReplicationAction.REPLICATE;
        }
        boolean isReplicate = true;
        SourceTargetPair sourceTargetPair = replicationContext.getSourceTargetPair();
        if (restoProperties.isFilterReplicationByLastModifyNodeOnExport()) {
            // Guava Objects.equal is null-safe, so an entity with a null lastModifyNode counts as
            // modified by the target only if the target id is also null.
            boolean lastModifiedByTargetNode = Objects.equal(entity.getLastModifyNode(), sourceTargetPair.getTarget().getId());
            if (lastModifiedByTargetNode) {
                // Example: a local last revision of 57 with revisionFrom 57 gives NOT_REPLICATE,
                // while revisionFrom 50 gives REPLICATE and the debug message.
                int localLastRevision = replicationDao.getOrCreateState().getLastRevision(sourceTargetPair);
                int replicationRevisionFrom = replicationContext.getRevisionFrom();
                isReplicate = localLastRevision != replicationRevisionFrom;
                // Only the replicate outcome is logged; dropped entities leave no trace.
                if (isReplicate && LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Entity has lastModifyNode equal to target node %s. Local last revision %s; replication last revision %s. Entity: %s",
                            entity.getLastModifyNode(), localLastRevision, replicationRevisionFrom, entity));
                }
            }
        }
        return isReplicate ? EntityReplicationAction.REPLICATE : EntityReplicationAction.NOT_REPLICATE;
    }
}
