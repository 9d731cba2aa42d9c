/*
 * Decides whether a CorporatedEntity arriving from a replication source is accepted. Anything from
 * a chain node passes. From an RMS, the entity passes only when it is the source department or one
 * of that department's ancestors, when it lies below that department, or when the department is
 * unknown locally. The hierarchy is walked through getParent links, starting from a department
 * loaded by id from the AbstractEntityManager.
 */
package resto.replication.processor;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.AbstractEntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.SourceTargetPair;

/**
 * Реплицирует сущность, только если источник репликации является узлом цепи,
 * либо сущность связана иерархией (как предок или потомок) с отделением РМС-источника репликации.
 */
public class CorporatedEntityFilter extends AbstractDataProcessor<CorporatedEntity> {

    public CorporatedEntityFilter() {
        super(CorporatedEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CorporatedEntity entity, ReplicationContext replicationContext) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'entity' of resto/replication/processor/CorporatedEntityFilter.processReplicatable must not be null");
        }

        SourceTargetPair pair = replicationContext.getSourceTargetPair();

        // Short-circuit: for a chain node source, the RMS department is never read. For an RMS
        // source, its department id is checked as a one-element set.
        boolean belongsToSource = pair.getSource().isChainNode() || isBelongToDepartments(entity, Collections.singleton(pair.getSource().getRmsDepartment().getId()));
        if (!belongsToSource) return EntityReplicationAction.NOT_REPLICATE;

        return EntityReplicationAction.REPLICATE;
    }

    protected Set<Guid> getTargetDepartmentIds(SourceTargetPair pair, ReplicationContext replicationContext) {
        return replicationContext.getTargetDepartmentsForFiltering();
    }

    /**
     * Runs two checks. The first walks up from each department to see whether the entity is that
     * department or one of its ancestors. The second walks up from the entity to see whether it is
     * one of the departments or sits below one. Example: with departments {D} and D's parent P,
     * entity P passes the first check and a child of D passes the second.
     */
    private static boolean isBelongToDepartments(@NotNull CorporatedEntity entity, @Nullable Set<Guid> departments) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'entity' of resto/replication/processor/CorporatedEntityFilter.isBelongToDepartments must not be null");
        }
        AbstractEntityManager aem = RestoServiceLocator.get(AbstractEntityManager.class);
        Set<Guid> parents = Collections.singleton(entity.getId());
        for (Guid departmentId : departments) {
            DepartmentEntity dep = aem.get(DepartmentEntity.class, departmentId);
            // неизвестное отделение - сущность не отфильтровываем
            if (dep == null) {
                return true;
            }

            if (isChildOfAny(dep, parents))
                return true;
        }

        return isChildOfAny(entity, departments);
    }

    /**
     * Walks from the child up through getParent until it reaches the top, counting the child
     * itself, so a department matches a set that holds its own id.
     */
    private static boolean isChildOfAny(@NotNull CorporatedEntity child, @NotNull Set<Guid> parentIds) {
        if (child == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'child' of resto/replication/processor/CorporatedEntityFilter.isChildOfAny must not be null");
        }
        if (parentIds == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'parentIds' of resto/replication/processor/CorporatedEntityFilter.isChildOfAny must not be null");
        }
        CorporatedEntity parent = child;
        while (parent != null) {
            if (parentIds.contains(parent.getId())) return true;
            parent = parent.getParent();
        }
        return false;
    }
}
