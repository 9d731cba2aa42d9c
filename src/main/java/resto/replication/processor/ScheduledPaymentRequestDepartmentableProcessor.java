/*
 * Decides how scheduled payment requests and their department lists replicate. processReplicatable
 * loads the stored copy by id, then branches on whether the target is the chain node. There the
 * incoming request keeps the stored department list. For any other target, a request visible to
 * the target's department is narrowed to that department through clipDepartments, and one that is
 * not visible is sent as deleted.
 */
package resto.replication.processor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.payments.schedule.AbstractScheduledPaymentRequest;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;

public class ScheduledPaymentRequestDepartmentableProcessor extends AbstractDepartmentableFilter<AbstractScheduledPaymentRequest> {

    protected ScheduledPaymentRequestDepartmentableProcessor() {
        super(AbstractScheduledPaymentRequest.class);
    }

    protected ScheduledPaymentRequestDepartmentableProcessor(@NotNull Class<AbstractScheduledPaymentRequest> processingClass) {
        super(processingClass);
    }

    @Override
    @Nullable
    public Collection<? extends DepartmentEntity> getDepartments(AbstractScheduledPaymentRequest entity) {
        return entity.getDepartments();
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull AbstractScheduledPaymentRequest request, ReplicationContext ctx) {
        EntityReplicationAction result = EntityReplicationAction.REPLICATE;

        // A request without an id is treated as new, so no stored copy is looked up.
        AbstractScheduledPaymentRequest existed = request.getId() != null
                ? RestoServiceLocator.get(EntityManager.class).get(AbstractScheduledPaymentRequest.class, request.getId())
                : null;

        if (ctx.getSourceTargetPair().getTarget().isChainNode()) {
            // можем принимать изменения с любой РМС, но не должны менять списки отделений
            if (existed != null) {
                request.setDepartments(existed.getDepartments());
            }
        } else {
            // видны только на своём отделении. Если существующий документ не видим - то он и не придёт)
            final Guid departmentId = ctx.getSourceTargetPair().getTarget().getRmsDepartment().getId();
            // A null department list counts as visible everywhere. Example: departments {A, B}
            // with target B are clipped to {B}; {A} alone with target B gives
            // REPLICATE_AS_DELETED.
            boolean contains = request.getDepartments() == null
                    || request.getDepartments().stream().anyMatch(d -> d.getId().equals(departmentId));
            if (contains) {
                clipDepartments(request, Collections.singleton(departmentId));
            } else {
                result = EntityReplicationAction.REPLICATE_AS_DELETED;
            }
        }
        return result;
    }

    @Override
    @NotNull
    public EntityReplicationAction clipDepartments(@NotNull AbstractScheduledPaymentRequest entity, Collection<Guid> targetDepartmentIds) {
        // Clipping happens only for exactly one target id; null, empty or several ids leave the
        // list untouched. REPLICATE is returned in every case, and the ids are copied into a list
        // only to take that single element.
        if (targetDepartmentIds != null && targetDepartmentIds.size() == 1) {
            Guid id = new ArrayList<>(targetDepartmentIds).get(0);
            DepartmentEntity department = RestoServiceLocator.get(EntityManager.class).get(DepartmentEntity.class, id);
            entity.setDepartments(Collections.singleton(department));
        }
        return EntityReplicationAction.REPLICATE;
    }
}
