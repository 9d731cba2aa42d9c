/*
 * Chooses a replication action for corporated entities in two checks: whether the entity belongs
 * to the source and whether it belongs to the target. An entity not in the source's scope is
 * skipped; one outside the target's scope is sent as deleted; any other entity is replicated.
 * Membership holds when the entity is an ancestor of a department, when a department is among the
 * entity's own ancestors, or when a department ID cannot be resolved.
 */
package resto.replication.processor;

import com.google.common.collect.Sets;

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

public class CorporatedEntityOldFilter extends AbstractDataProcessor<CorporatedEntity> {

    public final static String CHANGE_ID = "CorporatedEntityOldFilter";

    public CorporatedEntityOldFilter() {
        super(CorporatedEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CorporatedEntity entity, ReplicationContext replicationContext) {
        SourceTargetPair pair = replicationContext.getSourceTargetPair();
        // A chain source owns everything; otherwise the only candidate department is the source's
        // own RMS department.
        boolean belongsToSource = pair.getSource().isChainNode() || isBelongToDepartments(entity, Sets.newHashSet(pair.getSource().getRmsDepartment().getId()));

        if (!belongsToSource) {
            return EntityReplicationAction.NOT_REPLICATE;
        }

        // Chain nodes and call-center departments receive every entity; other targets are checked
        // against getTargetDepartmentIds, which subclasses override.
        boolean belongsToTarget = shouldBeSentWithoutFiltering(pair, entity, replicationContext) || isBelongToDepartments(entity, getTargetDepartmentIds(pair, replicationContext));

        if (!belongsToTarget) {
            // The entity passed the source check but lies outside the target's departments, so it
            // is sent as deleted rather than skipped.
            return EntityReplicationAction.REPLICATE_AS_DELETED;
        }

        return EntityReplicationAction.REPLICATE;
    }

    private static boolean shouldBeSentWithoutFiltering(SourceTargetPair pair, @NotNull final CorporatedEntity entity, ReplicationContext replicationContext) {
        /*
         * Сущности всегда отправляются на чейн.
         */
        if (pair.getTarget().isChainNode()) {
            return true;
        }

        /*
         * Сущности всегда отправляются в КЦ.
         */
        if (pair.getTarget().getRmsDepartment().isCallCenter()) {
            return true;
        }

        return false;
    }

    /**
     * Default target scope is the context's filtering departments; the subclass narrows it to
     * departments it has already processed.
     */
    protected Set<Guid> getTargetDepartmentIds(SourceTargetPair pair, ReplicationContext replicationContext) {
        return replicationContext.getTargetDepartmentsForFiltering();
    }


    /**
     * Принадлежит ли сущность одному из подразделений или является ли она родителем одного из них?
     * Если подразделение не найдено, сущность считается принадлежащей.
     *
     * @param entity проверяемая сущность
     * @return true если сущность связана с одним из подразделений
     */
    private static boolean isBelongToDepartments(@NotNull final CorporatedEntity entity, @Nullable final Set<Guid> departments) {
        // First pass: for each department ID, the entity counts if it lies on that department's
        // parent chain. Example: department D whose parent is corporation C, entity C:
        // isChildOfAny(D, {C}) checks D, then C, and returns true. An ID with no stored department
        // returns true at once.
        AbstractEntityManager aem = RestoServiceLocator.get(AbstractEntityManager.class);
        Set<Guid> parents = Collections.singleton(entity.getId());
        for (Guid departmentId : departments) {
            DepartmentEntity dep = aem.get(DepartmentEntity.class, departmentId);
            if (dep == null)
                return true;
            if (isChildOfAny(dep, parents)) {
                return true;
            }
        }

        // Second pass: the entity itself or one of its ancestors is one of the departments; an
        // entity whose own ID is in the set matches on the first step.
        return isChildOfAny(entity, departments);
    }

    /**
     * Walks from the child itself upward through getParent until null, so the starting entity
     * counts as its own ancestor.
     */
    private static boolean isChildOfAny(@NotNull final CorporatedEntity child, @NotNull final Set<Guid> parentIds) {
        CorporatedEntity parent = child;
        while (parent != null) {
            if (parentIds.contains(parent.getId())) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
