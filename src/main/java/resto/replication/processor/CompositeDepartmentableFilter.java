/*
 * Builds one Hibernate criterion that limits replicated rows to given departments, out of per-type
 * filters that subclasses register. A subclass calls addTypeFilter to register a
 * SimpleDepartmentableDatabaseFilter for a document type and its department properties.
 * getDepartmentsCriterion then collects the criteria of the filters stored for the replicated
 * class and combines them with AND. It returns null when the database department criterion setting
 * is off or when no filter is stored for the class.
 */
package resto.replication.processor;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.documents.WithDepartmentCriterion;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.index.ClassMultiMap;

public abstract class CompositeDepartmentableFilter<T extends CachedEntity> extends AbstractDepartmentableFilter<T> {
    /**
     * Holds the registered filters by document class; several filters can be added for one type.
     */
    protected final ClassMultiMap<WithDepartmentCriterion> filterMap = ClassMultiMap.newInstance();

    protected CompositeDepartmentableFilter(Class<? extends T> processingClass) {
        super(processingClass);
    }

    /**
     * Filters must be added before getDepartmentsCriterion runs, or the class finds no filter and
     * gets null. Adding the same type twice stores a second filter, and both criteria are then
     * ANDed.
     */
    @SafeVarargs
    protected final <TF extends AbstractDocument<?>> void addTypeFilter(Class<TF> type, Property<DepartmentEntity>... departmentProperties) {
        SimpleDepartmentableDatabaseFilter<TF> filter = new SimpleDepartmentableDatabaseFilter<>(type, departmentProperties);
        filterMap.add(type, filter);
    }

    @Nullable
    @Override
    public Criterion getDepartmentsCriterion(final @NotNull Class<?> replicatedClass, final @NotNull Collection<DepartmentEntity> departments) {
        if (replicatedClass == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'replicatedClass' of resto/replication/processor/CompositeDepartmentableFilter.getDepartmentsCriterion must not be null");
        }
        if (departments == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'departments' of resto/replication/processor/CompositeDepartmentableFilter.getDepartmentsCriterion must not be null");
        }
        // The RestoProperties switch is read on every call, so a change applies to the next
        // criterion built.
        boolean isPropertiesEnabled = RestoServiceLocator.get(RestoProperties.class).isDbDepartmentCriterionEnabled();
        if (!isPropertiesEnabled) return null;

        Collection<WithDepartmentCriterion> filters = filterMap.getAll(replicatedClass);
        if (filters.isEmpty()) {
            // нет подходящего фильтра для заданной сущности
            return null;
        }
        List<Criterion> criterions = Lists.newArrayList();
        // Filters that return null add no condition. The rest are combined, so a class whose two
        // filters give A and B gets A AND B.
        for (WithDepartmentCriterion filter : filters) {
            Criterion criterion = filter.getDepartmentsCriterion(replicatedClass, departments);
            if (criterion == null) {
                continue;
            }
            criterions.add(criterion);
        }
        return HibernateUtil.and(criterions);
    }
}
