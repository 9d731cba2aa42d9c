package resto.replication.processor;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.chain.corporation.MultiDepartmentable;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.db.hibernate.RestrictionUtils;

/**
 * Фильтрация для {@link Departmentable} объектов непосредственно в базе.
 * 
 * @param <T> Требует поддержки фильтров напрямую в базе данных.
 */
public class SimpleDepartmentableDatabaseFilter<T extends CachedEntity> extends AbstractDepartmentableFilter<T> {
  /** Получение дочернего списка ресторанов для текущего итема */  
  private interface GetDepartmentsFunction<T> extends Function<T, Set<? extends DepartmentEntity>> {
    /**
    * Получить дочерние рестораны, по которым следует фильтровать
    * T - тип итема, для которого следует получить рестораны
    *
    * @return непустой ненулевой список дочерних ресторанов или null, если таковых нет
    */
    @Nullable
    @Override
    Set<? extends DepartmentEntity> apply(T t);
  }

  /** Выборки по ресторанам */
  private final List<PropertyValuesAllowedRaw<DepartmentEntity>> departmentProperties = Lists.newArrayList();

  /** Источник информации по выборкам рестранов в документе */
  private final GetDepartmentsFunction<T> getDepartmentsFunction;

  /**
   * Picks how departments are read from an entity once, from the class: Departmentable gives at
   * most one department, MultiDepartmentable a set; any other class fails here rather than at
   * filtering time.
   */
  @SafeVarargs
  public SimpleDepartmentableDatabaseFilter(Class<T> processingClass, Property<DepartmentEntity>... departmentProperties) {
    super(processingClass);

    if (Departmentable.class.isAssignableFrom(processingClass)) {
      this.getDepartmentsFunction = (T entity) -> {
        @SuppressWarnings("CastToConcreteClass")
        Departmentable departmentable = ((Departmentable) entity);
        DepartmentEntity department = departmentable.getDepartment();
        // A missing department yields null, not an empty set, matching the "null if there are
        // none" contract of getDepartments.
        return department == null ? null : Collections.singleton(department);
      };
    } else if (MultiDepartmentable.class.isAssignableFrom(processingClass)) {
      this.getDepartmentsFunction = (T entity) -> ((MultiDepartmentable) entity).getDepartments();
    } else {
      throw RestoException.format("Class is not departmentable: '%s'", processingClass);
    }

    // A null varargs array is treated like no properties; the filter then never builds a database
    // criterion.
    if (departmentProperties != null)
      for (Property<DepartmentEntity> property : departmentProperties)
        this.departmentProperties.add(PropertyValuesAllowedRaw.ofOptionalProperty(property));
  }

  @Override
  @Nullable(value = "Criterion is null if there is no such property in the replicated class")
  public Criterion getDepartmentsCriterion(@NotNull Class<?> replicatedClass, @NotNull Collection<DepartmentEntity> departments) {
    if (replicatedClass == null)
      throw new IllegalArgumentException("replicatedClass == null");
    if (departments == null)
      throw new IllegalArgumentException("departments == null");

    // With database criteria switched off, null is returned so all filtering stays in memory.
    if (!RestoServiceLocator.get(RestoProperties.class).isDbDepartmentCriterionEnabled())
      return null;

    if (departmentProperties.isEmpty())
      return null; // ничего нельзя сделать

    // An empty department list matches nothing, so the query is cut to no rows instead of running.
    if (departments.isEmpty())
      return RestrictionUtils.FALSE_CRITERION; // ничего не подходит

    // большой запрос может превосходить лимит параметров и требовать общей загрузки таблицы
    final int maxParamsCount = RestoServiceLocator.get(RestoProperties.class).getSqlServerMaxQueryParamsCount() - 10;
    // Each department is one parameter per property, e.g. 300 departments and 2 properties need
    // 600 parameters; above the limit less 10, every row is loaded and filtered in memory.
    if (departments.size() * departmentProperties.size() > maxParamsCount)
      return RestrictionUtils.TRUE_CRITERION; // придется фильтровать в памяти

    List<Criterion> criterions = Lists.newArrayList();
    for (PropertyValuesAllowedRaw<DepartmentEntity> departmentProperty : departmentProperties)
      criterions.add(departmentProperty.isIn(departments));
    // A document passes if any one of its department properties holds one of the departments.
    return HibernateUtil.or(criterions);
  }

  @Nullable(value = "Departments collection is null if has no departments")
  @Override
  public Collection<? extends DepartmentEntity> getDepartments(T entity) {
    return this.getDepartmentsFunction.apply(entity);
  }
}
