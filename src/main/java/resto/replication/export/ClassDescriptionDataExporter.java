/*
 * Exports entities of one class changed after the context's starting revision, together with
 * deletion records for that class and its subclasses, plus extra entities requested by id.
 * getExportedData loads live entities unless in deleted-only mode, drops deletion records whose
 * ids belong to those live entities, and loads referenced entities only when ids are given.
 * Entities come through the class's CachedEntityLoader and are deep-cloned when the server runs in
 * DB mode, while deletion records come from DeletedEntity criteria queries.
 */
package resto.replication.export;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.UpdatableConversionContext;
import resto.db.deleted.DeletedEntity;
import resto.db.deleted.DeletedEntityInfo;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.RestrictionUtils;
import resto.db.hibernate.TypedCriteria;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.metadata.ClassesRegistry;
import resto.replication.Replicatable;
import resto.replication.ReplicationContext;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * Экспортит сущности 1 класса вместе с DeletedEntity для этого класса или только DeletedEntity.
 *
 * @param <T> тип сущности
 */
class ClassDescriptionDataExporter<T extends CachedEntity> implements DataExporter<T> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final Class<T> dataClass;
    /**
     * When true, no live entities are loaded by revision and only deletion records are exported,
     * though entities requested by id are still loaded.
     */
    private final boolean onlyDeletedEntities;

    ClassDescriptionDataExporter(Class<T> dataClass, boolean onlyDeletedEntities) {
        this.dataClass = dataClass;
        this.onlyDeletedEntities = onlyDeletedEntities;
    }

    @Override
    public EntitiesExport<T> getExportedData(
            @Nullable Criterion criterion,
            @Nullable Collection<Guid> missingEntityIds,
            String rootAlias,
            ReplicationContext replicationContext,
            UpdatableConversionContext context) {
        Collection<T> existingEntities = onlyDeletedEntities ?
                Lists.newArrayList() :
                getExistingEntities(criterion, rootAlias, replicationContext, context);
        Set<Guid> liveEntitiesIds = onlyDeletedEntities ?
                Sets.newHashSet() :
                Sets.newHashSet(EntityUtil.getEntitiesIds(existingEntities));
        // A record is kept only if no exported live entity has its id: with live ids {A, B} and
        // records for B and C, only C's record is exported. In deleted-only mode the live set is
        // empty, so every record passes.
        Collection<DeletedEntityInfo> deletedEntities = getDeletedEntities(replicationContext)
                .stream()
                .filter(info -> !liveEntitiesIds.contains(info.getDeletedEntityId()))
                .collect(Collectors.toList());
        // A null and an empty id collection both skip the query and yield an empty LinkedHashSet.
        Collection<T> referencedEntities = missingEntityIds!= null && !missingEntityIds.isEmpty() ?
                getReferencedEntities(missingEntityIds, rootAlias, context) :
                new LinkedHashSet<>();

        return new EntitiesExport<T>(existingEntities, referencedEntities, deletedEntities);
    }

    private Collection<T> getExistingEntities(
            @Nullable Criterion criterion,
            String rootAlias,
            ReplicationContext replicationContext,
            UpdatableConversionContext context) {
        final CachedEntityLoader<T> loader = getEntityLoader(dataClass);


        Conjunction findCriterion = Restrictions.conjunction();

        // выбираем по revision > revisionFrom + recompile
        findCriterion.add(Replicatable.REVISION_PROPERTY.greaterThan(replicationContext.getRevisionFrom()));
        findCriterion.add(RestrictionUtils.OPTION_RECOMPILE_CRITERION);
        // The caller's criterion narrows the search further; with revisionFrom 10, only entities
        // of revision 11 or higher that also match it are loaded.
        if (criterion != null) {
            findCriterion.add(criterion);
        }

        Collection<T> collection = loader.findAll(dataClass, findCriterion, rootAlias, context);

        return deepCloneIfDbMode(collection);
    }

    private Collection<T> getReferencedEntities(final Collection<Guid> entityIds, final String rootAlias, final UpdatableConversionContext context) {
        // PropertyUtil.split1 splits the ids into parts and each part is loaded with its own IN
        // query; the per-part results form the returned collection.
        final Collection<T> collection = PropertyUtil.split1(entityIds,
                entityIdsPart -> {
                    final CachedEntityLoader<T> loader = getEntityLoader(dataClass);
                    final Criterion loadCriterion = Entity.ID.isIn(entityIdsPart);
                    return loader.findAll(dataClass, loadCriterion, rootAlias, context);
                }
        );

        return deepCloneIfDbMode(collection);
    }

    private Collection<T> deepCloneIfDbMode(Collection<T> collection) {
        // In DB mode every loaded entity is replaced by a deep clone, so the export holds copies
        // rather than the loader's instances; otherwise the collection is returned as is.
        if (RestoServiceLocator.DB_MODE) {
            return collection.stream().map(EntityUtil::deepClone).collect(Collectors.toList());
        }
        return collection;
    }

    private List<DeletedEntityInfo> getDeletedEntities(final ReplicationContext replicationContext) {
        // Deletion records are matched by entity type name across every subclass name the registry
        // reports for dataClass, so deletions of subtypes are exported too.
        final Set<String> subclassesNames = RestoServiceLocator.get(ClassesRegistry.class).getSubclassesNames(dataClass);
        final Collection<DeletedEntity> deletedEntities = PropertyUtil.split1(subclassesNames,
                subclassesNamesPart -> {
                    TypedCriteria<DeletedEntity> criteria = TypedCriteria
                            .forClass(DeletedEntity.class)
                            .add(Replicatable.REVISION_PROPERTY.greaterThan(replicationContext.getRevisionFrom()))
                            .add(DeletedEntity.ENTITY_TYPE.isIn(subclassesNamesPart)
                            );
                    // With a target department D, only records with no department or with D's id
                    // are kept; with none, records for every department pass.
                    final DepartmentEntity department = replicationContext.getTargetDepartmentForCriteria();
                    if (department != null) {
                        criteria.add(HibernateUtil.or(
                                DeletedEntity.DEPARTMENT_ID.isNull(),
                                DeletedEntity.DEPARTMENT_ID.isEqualTo(department.getId())));
                    }
                    return criteria.list();
                }
        );
        return deletedEntities.stream()
                .map(DeletedEntityInfo::fromDeletedEntity)
                .collect(Collectors.toList());
    }

    @Override
    public Class<T> getDataClass() {
        return dataClass;
    }

    private static <T extends CachedEntity> CachedEntityLoader<T> getEntityLoader(Class<T> cls) {
        // Checked at run time because the loader from AllEntityLoaders is cast unchecked to
        // CachedEntityLoader<T>; a class that is not a CachedEntity raises an illegal-argument
        // exception.
        if (!CachedEntity.class.isAssignableFrom(cls)) {
            throw Exceptions.illegalArgument("Class is not CachedEntity: %s", cls.getName());
        }

        return (CachedEntityLoader<T>) AllEntityLoaders.getEntityLoader(cls);
    }

    @Override
    public String toString() {
        return String.format("ClassDescriptionDataExporter{dataClass=%s'}'", dataClass);
    }
}
