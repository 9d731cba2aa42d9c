/*
 * Extends the old department filter by collecting every corporated entity it processes into a
 * per-context collection, then, on a non-chain server, using the IDs of the departments among them
 * as the target departments. Because entries are added as entities pass through
 * processReplicatable, the departments seen so far shape the target set for each entity processed
 * after them, so processing order matters.
 */
package resto.replication.processor;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.ServerInstance;
import resto.replication.SourceTargetPair;

public class CorporatedEntityFilterWithExistingEntities extends CorporatedEntityOldFilter {
    /**
     * Supplies an empty HashSet as the collection that getContextLocal returns for this processor
     * within a replication context; both overridden methods read it with the same key.
     */
    private final Function<ReplicationContext, Collection<CorporatedEntity>> existingEntitiesContext =
            (context) -> Sets.newHashSet();


    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CorporatedEntity entity, ReplicationContext replicationContext) {
        Collection<CorporatedEntity> existingEntities = replicationContext.getContextLocal(this, existingEntitiesContext);
        existingEntities.add(entity);
        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    @Nullable
    protected Set<Guid> getTargetDepartmentIds(SourceTargetPair pair, ReplicationContext replicationContext) {
        Collection<CorporatedEntity> existingEntities = replicationContext.getContextLocal(this, existingEntitiesContext);
        Set<Guid> departments = new HashSet<>();
        // On a chain server the collected entities are ignored, so the set stays empty and the
        // parent's departments are used.
        if (!ServerInstance.isChain()) {
            for (CachedEntity couldBeDepartment : existingEntities) {
                if (couldBeDepartment instanceof DepartmentEntity) {
                    departments.add(couldBeDepartment.getId());
                }
            }
        }

        // An empty set here, either on a chain server or before any department has been processed,
        // falls back to the context's filtering departments; the parent may return null, and that
        // value is passed on.
        if (departments.isEmpty()) {
            departments = super.getTargetDepartmentIds(pair, replicationContext);
        }

        return departments;
    }
}
