/*
 * Runs the normal single-class export and then adds each exported department's direct parent to
 * both the existing and the missing-referenced entity maps, keyed by id.
 */
package resto.replication.export;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.db.Guid;
import resto.db.UpdatableConversionContext;
import resto.replication.ReplicationContext;

/**
 * Добавляет к выгруженным отделениям их родителей.
 */
public class AddDepartmentParentDataExporter<T extends CachedEntity> extends ClassDescriptionDataExporter<T> {

    AddDepartmentParentDataExporter(Class<T> dataClass) {
        super(dataClass, false);
    }

    @Override
    public EntitiesExport<T> getExportedData(
            @Nullable Criterion criterion,
            @Nullable Collection<Guid> forcedEntityIds,
            String rootAlias,
            ReplicationContext replicationContext,
            UpdatableConversionContext context) {

        EntitiesExport<T> exportedData = super.getExportedData(criterion, forcedEntityIds, rootAlias, replicationContext, context);

        // Both maps are changed in place, so EntitiesExport must hand out mutable maps; an entry
        // already present under the parent's id is replaced by the parent instance.
        addParent(exportedData.getExistingEntities());
        addParent(exportedData.getMissingReferencedEntities());

        return exportedData;
    }

    private void addParent(Map<Guid, T> entities) {
        // Only one level is added: for department A with parent B whose parent is C, B is added
        // but not C. Non-department entities and departments with a null parent add nothing, and
        // the set merges a parent shared by several children.
        Collection<T> additionalEntities =
                entities.values()
                        .stream()
                        .filter(entity -> entity instanceof DepartmentEntity)
                        .map(entity -> (T) ((DepartmentEntity)entity).getParent())
                        .filter(parent -> parent != null)
                        .collect(Collectors.toSet());

        additionalEntities.forEach(e -> entities.put(e.getId(), e));
    }
}
