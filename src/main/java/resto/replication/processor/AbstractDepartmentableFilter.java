package resto.replication.processor;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.WithDepartmentCriterion;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

/**
 * Фильтрует поток данных по параметру "отделение".
 * <p>
 * Что означает "отделение" для процессируемого типа, определяется реализацией.
 * <p>
 * Возможны реализации, когда у сущности не определено ни одно отделение -
 * такая сущность считается глобальной.
 */
public abstract class AbstractDepartmentableFilter<T> extends AbstractDataProcessor<T> implements WithDepartmentCriterion<T> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected AbstractDepartmentableFilter(@NotNull Class<? extends T> processingClass) {
        super(processingClass);
    }

    @Nullable
    @Override
    public Criterion getDepartmentsCriterion(@NotNull Class<?> replicatedClass, @NotNull Collection<DepartmentEntity> departments) {
        // Базовая реализация не знает о критериях
        return null;
    }

    /**
     * Restricts the query to the target department when the context names one; with no department
     * there is no restriction.
     */
    @Override
    public Criterion getCriterion(Class<?> replicatedClass, ReplicationContext replicationContext) {
        DepartmentEntity targetDepartments = replicationContext.getTargetDepartmentForCriteria();
        return targetDepartments == null ? null : getDepartmentsCriterion(replicatedClass, Sets.newHashSet(targetDepartments));
    }

    /**
     * Для фильтра достаточно добавить к реализации базового проверку отделений
     */
    @Override
    public EntityReplicationAction processReplicatable(@NotNull T o, ReplicationContext replicationContext) {
        Set<Guid> targetDepartmentsIds = replicationContext.getTargetDepartmentsForFiltering();
        return processReplicatable(o, targetDepartmentsIds);
    }

    /**
     * A null target set means no department filtering, and the entity replicates as is.
     */
    protected EntityReplicationAction processReplicatable(@NotNull T o, Set<Guid> targetDepartmentsIds) {
        if (targetDepartmentsIds != null) {
            Collection<? extends DepartmentEntity> entityDepartments = getDepartments(o);
            final Set<Guid> filterDepartmentIds;
            final boolean clipNeeded;
            if (entityDepartments != null) {
                filterDepartmentIds = Sets.newHashSet(Iterables.transform(entityDepartments, Entity.FUNCTION_ID));
                // retainAll returns true only when some entity departments lie outside the target
                // set, so clipping is needed only then. For example, entity {A, B} with target {A}
                // leaves {A} with clipNeeded true; entity {A} with target {A, B} leaves {A} with
                // clipNeeded false.
                clipNeeded = filterDepartmentIds.retainAll(targetDepartmentsIds);
            } else {
                // If entityDepartments == null, then the entity is global
                clipNeeded = true; // retainAll would give the same result if called, so avoid it
                // A global entity is narrowed to the whole target set.
                filterDepartmentIds = targetDepartmentsIds;
            }

            // No common department, including an empty target set for a global entity, sends the
            // entity as deleted instead of clipping it.
            if (filterDepartmentIds.isEmpty()) {
                return EntityReplicationAction.REPLICATE_AS_DELETED; // Clips to the set of empty departments
            } else if (clipNeeded) {
                // Subclasses that may reach this must override clipDepartments, since the base
                // version throws.
                return clipDepartments(o, filterDepartmentIds);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    /**
     * Отделения, для которых важна репликация этого объекта
     *
     * @param o объект, для которого запрашиваются отделения
     * @return Если коллекция null, отделение не задано и объект является глобальным. Если задана - то только для сущностей из этой коллекции.
     */
    @Nullable
    public abstract Collection<? extends DepartmentEntity> getDepartments(T o);

    /**
     * Обрезает отделения объекта до заданных. Базовая реализация обрезку не поддерживает.
     */
    @NotNull
    public EntityReplicationAction clipDepartments(@NotNull T o, Collection<Guid> targetDepartmentIds) {
        throw new UnsupportedOperationException("No clipping processor defined for " + o.getClass().getName());
    }

    /**
     * Deletions from a chain source are always allowed; deletions from other sources are allowed
     * only for an entity linked to exactly the source department and nothing else.
     */
    @Override
    public boolean isDeletionAllowed(@NotNull T entity, ReplicationContext replicationContext) {

        // С чейна всё разрешено
        if (replicationContext.getSourceTargetPair().getSource().isChainNode()) {
            return true;
        }

        Collection<? extends DepartmentEntity> departments = getDepartments(entity);

        DepartmentEntity sourceDepartment = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();

        // На источнике удаляем только те объекты, которые имеют ровно одну связь со своим отделением

        boolean allowDeletion = departments != null
                && departments.size() == 1
                && departments.contains(sourceDepartment);

        if (!allowDeletion) {
            LOG.debug.format("Entity deletion prohibited from source department: %s. Entity departments: %s, entity: %s", sourceDepartment, departments, entity);
            return false;
        }
        return true;
    }

}
