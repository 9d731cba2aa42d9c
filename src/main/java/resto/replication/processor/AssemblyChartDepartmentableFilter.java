/*
 * Narrows assembly charts to the departments of the replication target instead of deciding by
 * entity departments. processReplicatable picks the department ids. clipDepartments trims each
 * item's store specification and the chart's direct write-off specification to those ids, and
 * drops items that can apply to none of them. isDeletionAllowed blocks deletions on a chain server
 * for products whose root group is hidden from the source's RMS department. Of the two helpers,
 * clipStoreSpecification drops listed departments outside the id set, and convert turns the
 * department predicate into an id predicate so it can be tested against that set.
 */
package resto.replication.processor;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.ProductGroup;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.SetPredicate;
import resto.back.store.StoreSpecification;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.ServerInstance;

/**
 * Фильтр {@link AssemblyChart} по отделам.
 */
public class AssemblyChartDepartmentableFilter
        extends AbstractDepartmentableFilter<AssemblyChart> {

    public AssemblyChartDepartmentableFilter() {
        super(AssemblyChart.class);
    }


    @Nullable
    @Override
    public Collection<? extends DepartmentEntity> getDepartments(AssemblyChart assemblyChart) {
        return null;
    }

    /**
     * The target's single department is used alone only when exporting to a chain and that
     * department is a call center; every other case uses the context's filtering departments.
     */
    @Override
    public EntityReplicationAction processReplicatable(@NotNull AssemblyChart assemblyChart, ReplicationContext ctx) {
        // при выгрузке на чейн для колл-центра оставляем только его собственный отдел
        if (isExportingOnChain(ctx)) {
            DepartmentEntity singleDepartmentOrNull = ctx.getSourceTargetPair().getTarget().getSingleDepartmentOrNull();
            if (singleDepartmentOrNull != null && singleDepartmentOrNull.isCallCenter()) {
                Guid departmentId = singleDepartmentOrNull.getId();
                return processReplicatable(assemblyChart, Collections.singleton(departmentId));
            }
        }
        return processReplicatable(assemblyChart, ctx.getTargetDepartmentsForFiltering());
    }

    /**
     * Trims the chart in place and always answers REPLICATE.
     */
    @NotNull
    public EntityReplicationAction clipDepartments(
            @NotNull AssemblyChart assemblyChart,
            Collection<Guid> departments) {
        final List<AssemblyChartItem> itemsToRemove = Lists.newArrayList();
        for (AssemblyChartItem item : assemblyChart.getItems()) {
            final StoreSpecification itemSpecification = item.getStoreSpecification();
            if (itemSpecification == null) {
                continue;
            }
            final StoreSpecification clippedSpecification = clipStoreSpecification(itemSpecification, departments);
            final SetPredicate<Guid> newPredicate = clippedSpecification != null ? convert(clippedSpecification.getPredicate()) : SetPredicate.getAny();

            // An item that no target department can use is removed, one that every target
            // department uses loses its specification, and a partial match keeps the clipped
            // specification.
            if (newPredicate.isAlwaysFalse(departments)) {
                itemsToRemove.add(item);
            } else if (newPredicate.isAlwaysTrue(departments)) {
                item.setStoreSpecification(null);
            } else {
                item.setStoreSpecification(clippedSpecification);
            }
        }

        // Removal happens after the loop so the item collection is not changed while it is being
        // iterated.
        for (AssemblyChartItem item : itemsToRemove) {
            assemblyChart.removeItem(item);
        }

        if (assemblyChart.getDirectWriteoffStoreSpecification() != null) {
            StoreSpecification storeSpecification = clipStoreSpecification(assemblyChart.getDirectWriteoffStoreSpecification(), departments);
            assemblyChart.setDirectWriteoffStoreSpecification(storeSpecification);

            // The clipped predicate decides the strategy: if every target department matches, the
            // chart writes off directly with no specification; if none match, it assembles with no
            // specification; a partial match keeps the clipped specification.
            SetPredicate<Guid> clippedDirectWriteoffSpecification = convert(
                    storeSpecification.getPredicate());
            if (clippedDirectWriteoffSpecification.isAlwaysTrue(departments)) {
                assemblyChart.setWriteoffStrategy(ProductWriteoffStrategy.DIRECT);
                assemblyChart.setDirectWriteoffStoreSpecification(null);
            } else if (clippedDirectWriteoffSpecification.isAlwaysFalse(departments)) {
                assemblyChart.setWriteoffStrategy(ProductWriteoffStrategy.ASSEMBLE);
                assemblyChart.setDirectWriteoffStoreSpecification(null);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    private static SetPredicate<Guid> convert(SetPredicate<? extends Entity> predicate) {
        final Set<Guid> guids = Sets.newHashSet(
                Iterables.transform(
                        predicate.getSet(),
                        Entity.FUNCTION_ID));
        return SetPredicate.newInstance(guids, predicate.isInverse());
    }

    /**
     * Returns the same specification when its set is empty or every listed department is among the
     * ids; otherwise returns a new one with only the listed departments whose ids are given and
     * the same inverse flag, e.g. {A, B, C} with ids {A, B} gives {A, B}.
     */
    private static StoreSpecification clipStoreSpecification(
            StoreSpecification specification,
            Collection<Guid> departmentIds) {
        final SetPredicate<DepartmentEntity> predicate = specification.getPredicate();
        if (predicate.getSet().isEmpty()) {
            return specification;
        }

        final Set<DepartmentEntity> filteredSet = Sets.newHashSet();
        for (DepartmentEntity entity : predicate.getSet()) {
            if (departmentIds.contains(entity.getId())) {
                filteredSet.add(entity);
            }
        }
        if (filteredSet.size() == predicate.getSet().size()) {
            return specification;
        }
        return new StoreSpecification(
                SetPredicate.newInstance(filteredSet, predicate.isInverse()));

    }

    /**
     * On a chain server, deletion is refused when the product's root group has a visibility filter
     * that rejects the source's RMS department; in every other case it is allowed.
     */
    @Override
    public boolean isDeletionAllowed(@NotNull AssemblyChart entity, ReplicationContext replicationContext) {
        if (ServerInstance.isChain()) {
            ProductGroup rootParent = entity.getProduct().getRootParent();
            DepartmentEntity rmsDepartment = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();

            if (rootParent != null && rootParent.getVisibilityFilter() != null && !rootParent.getVisibilityFilter().apply(rmsDepartment)) {
                return false;
            }
        }

        return true;
    }
}
