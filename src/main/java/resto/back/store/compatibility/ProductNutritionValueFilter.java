/*
 * Filters a Product's nutrition value versions by department during chain replication, and always
 * answers REPLICATE. On export, versions are clipped to the target's single department, or reduced
 * to the main version when the target has no single department. On import, when a stored product
 * exists and mayHaveAssemblyCharts is true, incoming versions are merged into the stored list with
 * ProductsService.mergeNutritionValues and the result replaces the incoming list. Without a source
 * department, the stored list is used as it is.
 */
package resto.back.store.compatibility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.NutritionValue;
import resto.back.store.Product;
import resto.back.store.ProductsService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDepartmentableFilter;
import resto.replication.processor.EntityReplicationAction;

/**
 * При экспорте оставляет только ту версию пищевой ценности,
 * которая относится к экспортируемому отделу и версию без отделов.
 *
 * При импорте оставляет ту версию пищевой ценности,
 * которая относится к отделу, из которого пришел импорт.
 */
public class ProductNutritionValueFilter extends AbstractDepartmentableFilter<Product> {

    public ProductNutritionValueFilter() {
        super(Product.class);
    }

    @Nullable
    @Override
    public Collection<? extends DepartmentEntity> getDepartments(Product entity) {
        // Always null. The department handling in this class works on nutrition values inside
        // processReplicatable.
        return null;
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Product newEntity, ReplicationContext replicationContext) {
        // Export is checked first. In any other context the product passes unchanged.
        if (isExportingOnChain(replicationContext)) {
            processExportOnChain(newEntity, replicationContext);
        } else if (isImportingOnChain(replicationContext)) {
            processImportOnChain(newEntity, replicationContext);
        }
        return EntityReplicationAction.REPLICATE;
    }

    private void processExportOnChain(@NotNull Product product, ReplicationContext replicationContext) {
        // Null when the target has no single department.
        final DepartmentEntity targetRmsDepartment = replicationContext.getSourceTargetPair().getTarget().getSingleDepartmentOrNull();
        if (targetRmsDepartment != null) {
            clipDepartments(product, Collections.singleton(targetRmsDepartment.getId()));
        } else {
            // Without a single target department, only the main version is sent, as a one-element
            // list.
            final NutritionValue nutritionValue = product.getMainNutritionValue();
            product.setNutritionValues(Collections.singletonList(nutritionValue));
        }
    }

    /**
     * Works on copies of the value list and of each department set. Versions with null departments
     * are kept untouched. Departments whose id is not in targetDepartmentIds are removed, and a
     * version is dropped when its last department goes. Example: target {A}: {A,B} becomes {A},
     * {B} is dropped, null stays.
     */
    @NotNull
    public EntityReplicationAction clipDepartments(@NotNull Product product, @NotNull Collection<Guid> targetDepartmentIds) {
        final List<NutritionValue> values = new ArrayList<>(product.getNutritionValues());
        final Iterator<NutritionValue> valuesIterator = values.iterator();
        while (valuesIterator.hasNext()) {
            final NutritionValue nutritionValue = valuesIterator.next();
            if (nutritionValue.getDepartments() != null) {
                final Set<DepartmentEntity> departments = new HashSet<>(nutritionValue.getDepartments());
                final Iterator<DepartmentEntity> departmentIterator = departments.iterator();
                while (departmentIterator.hasNext()) {
                    final DepartmentEntity department = departmentIterator.next();
                    if (!targetDepartmentIds.contains(department.getId())) {
                        departmentIterator.remove();
                        if (departments.isEmpty()) {
                            valuesIterator.remove();
                        }
                    }
                }
                nutritionValue.setDepartments(departments);
            }
            // The product receives the copied list, not its original one.
            product.setNutritionValues(values);
        }
        return EntityReplicationAction.REPLICATE;
    }

    private void processImportOnChain(@NotNull Product newEntity, ReplicationContext replicationContext) {
        final Product oldEntity = RestoServiceLocator.get(EntityManager.class).get(Product.class, newEntity.getId());
        // A new product, or one for which mayHaveAssemblyCharts is false, keeps its incoming
        // versions.
        if (oldEntity != null && newEntity.mayHaveAssemblyCharts()) {
            final DepartmentEntity sourceRmsDepartment = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();
            final List<NutritionValue> oldValues = oldEntity.getNutritionValues();
            if (sourceRmsDepartment != null) {
                // Checks whether any stored version is tied to departments.
                final boolean hasDepartmentVersion = oldValues.stream().anyMatch(value -> value.getDepartments() != null);
                // Merging starts from the stored versions, so stored versions survive unless the
                // merge replaces them.
                List<NutritionValue> newValues = new ArrayList<>(oldValues);

                if (hasDepartmentVersion) {
                    // The auto-calculated flag is taken from the stored product only in this
                    // branch.
                    newEntity.setNutritionValueAutoCalculated(oldEntity.isNutritionValueAutoCalculated());

                    // Incoming versions without departments are left out of the merge, except in
                    // the single-version case below.
                    final List<NutritionValue> versionedValues = newEntity.getNutritionValues().stream()
                            .filter(nutritionValue -> nutritionValue.getDepartments() != null)
                            .collect(Collectors.toList());

                    if (versionedValues.isEmpty() && newEntity.getNutritionValues().size() == 1) {
                        // мы мержим версию с пф, которая не имеет отдела.
                        // Будет некорректно эту версию с отделом намержить еще раз со всем списком newValues,
                        // поэтому вот спецправило
                        final NutritionValue nutritionValue = newEntity.getNutritionValues().get(0);
                        // Changes the incoming version object itself before merging it.
                        nutritionValue.setDepartments(Collections.singleton(sourceRmsDepartment));
                        newValues = ProductsService.mergeNutritionValues(newValues, nutritionValue);
                    } else {
                        for (NutritionValue nutritionValue : versionedValues) {
                            newValues = ProductsService.mergeNutritionValues(newValues, nutritionValue);
                        }
                    }
                } else {
                    // When no stored version has departments, every incoming version is merged in
                    // list order.
                    for (NutritionValue nutritionValue : newEntity.getNutritionValues()) {
                        newValues = ProductsService.mergeNutritionValues(newValues, nutritionValue);
                    }
                }
                newEntity.setNutritionValues(newValues);
            } else {
                // Without a source department, the incoming versions are discarded in favour of
                // the stored ones.
                newEntity.setNutritionValues(oldValues);
            }
        }
    }
}
