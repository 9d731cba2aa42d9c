/*
 * Returns the ids of entities of one type that were recorded as deleted after a given revision,
 * optionally limited to a set of departments. It queries DeletedEntity rows with Hibernate
 * criteria inside a callback given to PropertyUtil.split1, then gathers the deleted-entity id
 * column into a set.
 */
package resto.db.deleted;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.metadata.ClassResolver;

/**
 * Вспомогательные методы для работы с удаленными сущностями.
 */
public class DeletedEntityUtils {

    @NotNull
    public static Set<Guid> listDeletedItemIdsDb(@NotNull final Class<? extends CachedEntity> entityType, final int knownRevision, @Nullable final Collection<DepartmentEntity> departments) {

        // A null collection means no department filter, and null is passed on as the id list.
        final List<Guid> departmentIds = departments == null ? null : EntityUtil.getEntitiesIds(departments);

        final List<CriteriaResult> criteriaResults = PropertyUtil.split1(departmentIds, departmentIdsPart -> {
            final Criteria criteria = HibernateSession.get()
                    .createCriteria(DeletedEntity.class);

            // The comparison is strict. With knownRevision 10, only rows with revision 11 or
            // higher are returned, because revision 10 is already known to the caller.
            criteria.add(DeletedEntity.REVISION_PROPERTY.greaterThan(knownRevision));
            // The type column is matched against the name ClassResolver gives for the class, not
            // against the Java class itself.
            criteria.add(DeletedEntity.ENTITY_TYPE.isEqualTo(RestoServiceLocator.get(ClassResolver.class).getName(entityType)));
            // Rows with a null department id are always included. DeletedEntityCreator writes a
            // null department id for entities that have no department.
            if (departments != null) {
                criteria.add(Restrictions.disjunction()
                        .add(DeletedEntity.DEPARTMENT_ID.isNull())
                        .add(DeletedEntity.DEPARTMENT_ID.isIn(departmentIdsPart)));
            }

            return new ProjectionBuilder()
                    .append(DeletedEntity.DELETED_ENTITY_ID
                            .typedValue())
                    .buildAndList(criteria);
        });

        // A set drops ids that appear in more than one row.
        final Set<Guid> deletedItemIds = new HashSet<>(criteriaResults.size());
        criteriaResults.forEach(cr -> deletedItemIds.add(cr.get(DeletedEntity.DELETED_ENTITY_ID.typedValue())));
        return deletedItemIds;
    }
}
