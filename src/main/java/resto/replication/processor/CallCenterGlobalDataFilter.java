/*
 * Limits what a non-chain call-center node receives. Classes named at construction, expanded to
 * their registry subclasses, pass unchanged. Other entities tied to departments other than the
 * call center's are sent as deleted, and getCriterion selects no rows of those classes for the
 * call-center internal result context. In the other direction, isDeletionAllowed lets a call
 * center delete department-bound entities on a chain only when they belong to it alone.
 * processDeliveryTerminal runs before each replication decision and adds or removes the
 * replication state's per-department revision records as delivery terminals reach the call center
 * or are deleted.
 */
package resto.replication.processor;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeIntervalEntry;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.chain.corporation.MultiDepartmentable;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.RestrictionUtils;
import resto.db.metadata.ClassesRegistry;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.replication.ReplicationContext;
import resto.replication.ReplicationResult;
import resto.replication.ReplicationState;
import resto.replication.ServerNode;
import resto.replication.dao.ReplicationDao;

/**
 * Фильтр данных, пересылаемых на колл-центр: глобальные классы из {@code classes} передаются как есть,
 * сущности чужих отделов передаются как удалённые.
 */
public class CallCenterGlobalDataFilter extends AbstractDataProcessor<CachedEntity> {

    /**
     * Exact runtime classes treated as global; contains is checked against entity.getClass(), so a
     * subclass is not covered by its parent's entry, hence the constructor adds subclasses from
     * the registry.
     */
    private final Set<Class<CachedEntity>> classes;

    /**
     * Each name is loaded with Class.forName, so an unknown name throws ClassNotFoundException; a
     * loaded class that is not a CachedEntity throws ClassCastException, because the unchecked
     * cast on load does not check this itself.
     */
    protected CallCenterGlobalDataFilter(ClassesRegistry classesRegistry, Set<String> classNames) throws ClassNotFoundException {
        super(CachedEntity.class);
        final ImmutableSet.Builder<Class<CachedEntity>> builder = ImmutableSet.builder();
        for (String className : classNames) {
            final Class<? extends CachedEntity> cls = (Class<? extends CachedEntity>) Class.forName(className);
            if (CachedEntity.class.isAssignableFrom(cls)) {
                for (Class<? extends CachedEntity> subClass : classesRegistry.getSubClasses(cls)) {
                    builder.add((Class<CachedEntity>) subClass);
                }
            } else {
                throw new ClassCastException(String.format("CachedEntity subclass expected but %s found.", className));
            }
        }
        classes = builder.build();
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
        // Runs for every entity and target, before the call-center check, and does not affect the
        // action returned.
        processDeliveryTerminal(entity, replicationContext);
        final ServerNode target = replicationContext.getSourceTargetPair().getTarget();
        if (!target.isChainNode() && target.getRmsDepartment().isCallCenter() && !classes.contains(entity.getClass())) {
            final DepartmentEntity targetRmsDepartment = target.getRmsDepartment();
            final Guid targetId = targetRmsDepartment.getId();
            final Collection<DepartmentEntity> entityDepartments = getEntityDepartments(entity);
            // The target department is looked for both as an object and by id, so a different
            // instance of the same department still counts as a match; an entity without known
            // departments is never sent as deleted here.
            if (entityDepartments != null && !entityDepartments.contains(targetRmsDepartment)
                    && !Collections2.transform(entityDepartments, Entity.FUNCTION_ID).contains(targetId)) {
                return EntityReplicationAction.REPLICATE_AS_DELETED;
            }
        }
        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public boolean isDeletionAllowed(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
        if (replicationContext.getSourceTargetPair().getTarget().isChainNode()) {
            DepartmentEntity source = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();
            if (source.isCallCenter() && (entity instanceof DepartmentableEntity ||
                    entity instanceof MultiDepartmentable ||
                    entity instanceof EmployeeIntervalEntry)) {
                final Collection<DepartmentEntity> entityDepartments = getEntityDepartments(entity);
                // Allowed only when the entity belongs to exactly the source department, e.g. {CC}
                // is allowed, but {CC, X} or unknown departments are refused.
                return entityDepartments != null && entityDepartments.size() == 1 && entityDepartments.contains(source);
            }
        }
        return super.isDeletionAllowed(entity, replicationContext);
    }

    /**
     * Returns the departments of the three department-bound kinds, or null for other entities and
     * for a single-department entity with no department set.
     */
    @Nullable
    private static Collection<DepartmentEntity> getEntityDepartments(@NotNull CachedEntity entity) {
        if (entity instanceof DepartmentableEntity) {
            DepartmentEntity department = ((DepartmentableEntity) entity).getDepartment();
            return department == null ? null : Collections.singleton(department);
        } else if (entity instanceof MultiDepartmentable) {
            return ((MultiDepartmentable) entity).getDepartments();
        } else if (entity instanceof EmployeeIntervalEntry) {
            DepartmentEntity department = ((EmployeeIntervalEntry) entity).getDepartment();
            // As in the first branch, a null department gives null.
            return department == null ? null : Collections.singleton(department);
        }
        return null;
    }

    @Override
    public Criterion getCriterion(Class replicatedClass, ReplicationContext replicationContext) {
        final ServerNode target = replicationContext.getSourceTargetPair().getTarget();
        // FALSE_CRITERION makes the query for a non-global class match nothing, but only when the
        // context is a call-center internal result.
        if (!target.isChainNode() && target.getRmsDepartment().isCallCenter() && !classes.contains(replicatedClass)
                && replicationContext instanceof ReplicationResult.CallCenterReplicationResultInternal) {
            return RestrictionUtils.FALSE_CRITERION;
        }
        return super.getCriterion(replicatedClass, replicationContext);
    }

    /**
     * Only delivery terminals with a department are handled, and the source's RMS department is
     * taken as the call center.
     */
    public static void processDeliveryTerminal(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
        if (!DeliveryTerminal.class.isAssignableFrom(entity.getClass())) {
            return;
        }

        final DeliveryTerminal deliveryTerminal = (DeliveryTerminal) entity;
        final Guid departmentId = deliveryTerminal.getDepartmentEntityId();
        if (departmentId == null) {
            return;
        }

        Guid callCenterDepartmentId = replicationContext.getSourceTargetPair().getSource().getRmsDepartment().getId();

        final ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
        final ReplicationState replicationState = replicationDao.getOrCreateState();

        final DeliveryTerminalDao deliveryTerminalDao = RestoServiceLocator.get(DeliveryTerminalDao.class);
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The department's non-deleted terminals are loaded before the transaction; the terminal
        // being replicated is skipped by id when looking for others.
        Collection<DeliveryTerminal> allDepartmentTerminals = Lists.newArrayList();
        allDepartmentTerminals.addAll(deliveryTerminalDao.getNotDeletedDeliveryTerminals(departmentId));

        em.runTransacted(() -> {
                    boolean existsDeliveryTerminalForDepartment = false;  // проверка на то, что если такие терминалы для отдела уже есть в коллцентре, то не надо удалять данные об отделе из ревизий
                    for (DeliveryTerminal otherTerminal : allDepartmentTerminals) {
                        if (!deliveryTerminal.getId().equals(otherTerminal.getId())) {
                            existsDeliveryTerminalForDepartment = true;
                            break;
                        }
                    }

                    // A deleted terminal drops the department's revision record only if the
                    // department has no other live terminal.
                    if (deliveryTerminal.isDeleted() && !existsDeliveryTerminalForDepartment) {
                        replicationState.removeLastRevisionInformationForDepartment(callCenterDepartmentId, departmentId);
                    }

                    if (!deliveryTerminal.isDeleted()) {
                        Integer revisionForSlaveDepartment = replicationState.getLastRevisionForSlaveDepartment(callCenterDepartmentId, departmentId);

                        // если прилетает не удаленный deliveryTerminal, то надо сохранить данные об отделе
                        // в ревизиях, если терминал в отделе свой, то не надо сохранять
                        if (!callCenterDepartmentId.equals(departmentId) && revisionForSlaveDepartment == null) {
                            // Revision 0 is written only when no record exists, so an existing
                            // revision is never reset.
                            replicationState.setLastRevisionForSlaveDepartment(callCenterDepartmentId, departmentId, 0);
                        }
                    }
                }
        );

    }

}
