/*
 * Serves waiter teams and their assignment records from an in-memory entity manager, through two
 * department-keyed indexed views that the constructor registers. The team and single-assignment
 * lookups read from those views. getOrCreateAssignmentsInDepartment first runs the modification
 * check, then creates a record for the current server's department when none exists, or collapses
 * duplicates down to one. getAssignments reads the manager directly and deduplicates per
 * department itself. Every method that picks one record out of several uses the class-and-id
 * comparator, so they all agree on which record wins.
 */
package resto.front.waiterteam;

import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.replication.ServerInstance;
import resto.utils.log4j.RestoLogger;

/**
 * Рабочая версия {@link WaiterTeamDao}
 */
@ServiceContext(RestoContexts.AEM)
public class LoadedWaiterTeamDao implements WaiterTeamDao {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final AbstractMemoryEntityManager entityManager;

    private final DefaultIndexedView<WaiterTeam, DepartmentEntity, String, Guid> indexTeamByDepartment;

    private final DefaultIndexedView<WaiterTeamAssignments, DepartmentEntity, Guid, Guid> indexAssignmentsByDepartment;

    public LoadedWaiterTeamDao(@NotNull AbstractMemoryEntityManager entityManager) {
        // Teams are keyed by their department with equality hashing, and the predicate admits
        // every team.
        indexTeamByDepartment = new DefaultIndexedView<>(
                "WaiterTeam_department",
                WaiterTeam::getDepartment,
                IndexHashingStrategy.EQUALITY,
                Predicates.alwaysTrue(),
                Entity.FUNCTION_ID,
                Ordering.natural(),
                entity -> entity.getName(),
                Ordering.natural()
        );

        // Only non-null, non-deleted records enter this view, so getAll yields live assignments
        // only; the count-based branching below relies on that.
        indexAssignmentsByDepartment = new DefaultIndexedView<>(
                "WaiterTeamAssignments_department",
                WaiterTeamAssignments::getDepartment,
                IndexHashingStrategy.EQUALITY,
                assignments -> assignments != null && !assignments.isDeleted(),
                Entity.FUNCTION_ID,
                Ordering.natural(),
                Entity::getId,
                Ordering.natural()
        );

        // The views are registered with the manager for their entity classes; the view-based
        // lookups below depend on this registration.
        this.entityManager = entityManager;
        this.entityManager.addIndexedView(WaiterTeam.class, indexTeamByDepartment);
        this.entityManager.addIndexedView(WaiterTeamAssignments.class, indexAssignmentsByDepartment);
    }

    @Override
    @NotNull
    public Collection<WaiterTeam> getAllTeamsByDepartment(@NotNull DepartmentEntity department) {
        return indexTeamByDepartment.getAll(department);
    }

    @Override
    @NotNull
    public WaiterTeamAssignments getOrCreateAssignmentsInDepartment() {
        // Throws on a chain node or an unregistered server before anything is read or created, so
        // only a registered server reaches the department lookup.
        WaiterTeamDao.assertModificationsAllowed();
        final DepartmentEntity department = Objects.requireNonNull(ServerInstance.getCurrent().getCurrentNode().getRmsDepartment());
        final Collection<WaiterTeamAssignments> allNotDeleted = indexAssignmentsByDepartment.getAll(department);
        // One live record is returned as is; none means a new one is created; more than one
        // triggers deduplication.
        if (allNotDeleted.size() == 1) {
            return allNotDeleted.iterator().next();
        } else if (allNotDeleted.isEmpty()) {
            // A fresh record starts with an empty map and is saved through the entity manager.
            final WaiterTeamAssignments newEntity = new WaiterTeamAssignments(Guid.next(), department);
            entityManager.save(newEntity);
            return newEntity;
        } else {
            // Example: live records with ids 2 and 5 of the same class; the one with id 2 is kept
            // and the one with id 5 is marked deleted.
            LOG.warn.format("More than one WaiterTeamAssignments entities found for department: %s, entities: %s", department, allNotDeleted);

            // основными считаем назначения, наименьшие по классу и идентификатору, а все остальные будут удалены.
            // После логики выше, гарантируется, что в allNotDeleted содержится больше одной записи, что делает возможным вызов метода get
            final WaiterTeamAssignments result = allNotDeleted.stream().min(Entity.ENTITY_CLASS_ID_COMPARATOR).get();

            // Помечаем на удаление все элементы в коллекции кроме result
            Collection<WaiterTeamAssignments> copy = new ArrayList<>(allNotDeleted);
            // markDeleted changes the state this view filters on, so the loop runs over a copy
            // rather than the view's own collection.
            copy.stream().filter(assignments -> !assignments.equals(result)).forEach(WaiterTeamAssignments::markDeleted);

            return result;
        }
    }

    @Override
    @Nullable
    public WaiterTeamAssignments getAssignmentsByDepartment(@NotNull DepartmentEntity department) {
        // Returns null when the department has no live record; with duplicates it returns the same
        // record getOrCreate would keep, but deletes nothing and skips the modification check.
        return indexAssignmentsByDepartment.getAll(department).stream()
               .min(Entity.ENTITY_CLASS_ID_COMPARATOR)
               .orElse(null);
    }

    @Override
    @NotNull
    public Collection<WaiterTeamAssignments> getAssignments() {
        // After sorting, the merge function keeps the first record per department, which is the
        // minimum; e.g. records 2 and 5 for one department give 2. The returned values follow map
        // order, not the sort.
        return entityManager.getAllNotDeletedCopy(WaiterTeamAssignments.class)
               .stream()
               .sorted(Entity.ENTITY_CLASS_ID_COMPARATOR)
               .collect(Collectors.toMap(WaiterTeamAssignments::getDepartment, Function.identity(), (oldVal, newVal) -> oldVal))
               .values();
    }
}
