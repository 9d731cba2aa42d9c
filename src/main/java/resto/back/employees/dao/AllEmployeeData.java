/*
 * Generic Hibernate-backed store of employee interval entries, one entity class per instance.
 * Queries come in two shapes: selectEntities applies a range to a single date property (DATE_FROM
 * or DATE_TO) and orders by it, while getAllThatIntersectsWithCriteria turns an interval into
 * conditions on both ends and orders by DATE_TO. Extra conditions for employee and department are
 * ANDed onto these. Variants taking many users hand the collection to PropertyUtil.split1,
 * building an EMPLOYEE.isIn query for each part it passes back.
 */
package resto.back.employees.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeIntervalEntry;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.CachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyUtil;
import resto.front.User;
import resto.index.IntervalCriteria;

/**
 * Реализация персистентного хранилища временных отрезков
 */
@ServiceContext( RestoContexts.NOT_AEM )
public class AllEmployeeData<E extends EmployeeIntervalEntry>
implements EmployeeDataDao<E>
{
	/**
	 * Entity class used in every query; subclasses fix it in their constructor.
	 */
	private final Class<E> cls;

	public AllEmployeeData( Class<E> cls )
	{
		this.cls = cls;
	}

	@Override
	public Collection<E> getAllByDateFrom( User user, IntervalCriteria<Date> dateFromCriteria )
	{
		return selectEntities( dateFromCriteria, cls, EmployeeIntervalEntry.EMPLOYEE.isEqualTo( user ), EmployeeIntervalEntry.DATE_FROM );
	}

	@Override
	public Collection<E> getAllByDateFrom( Collection<User> users, IntervalCriteria<Date> dateFromCriteria )
	{
		// Each usersPart given by split1 becomes one isIn query; the results are gathered into the
		// returned collection.
		return PropertyUtil.split1( users, usersPart -> selectEntities( dateFromCriteria, cls, EmployeeIntervalEntry.EMPLOYEE.isIn( usersPart ), EmployeeIntervalEntry.DATE_FROM ) );
	}

	@Override
	public Collection<E> getAllByDateTo(User user, IntervalCriteria<Date> dateToCriteria )
	{
		return selectEntities( dateToCriteria, cls, EmployeeIntervalEntry.EMPLOYEE.isEqualTo( user ), EmployeeIntervalEntry.DATE_TO );
	}

	@Override
	public Collection<User> getEmployees()
	{
		// A null criterion means no filter, so this yields the distinct employees over all stored
		// rows of the class.
		return HibernateUtil.fetchAll(cls, null, EmployeeIntervalEntry.EMPLOYEE.typedDistinctValue() );
	}

	@Override
	public Collection<E> getAllThatIntersectsCopy( User user, IntervalCriteria<Date> interval )
	{
		return getAllThatIntersectsWithCriteria( interval, EmployeeIntervalEntry.EMPLOYEE.isEqualTo( user ) );
	}

	public Collection<E> getAllThatIntersectsCopy( Collection<User> users, IntervalCriteria<Date> interval )
	{
		return PropertyUtil.split1( users, usersPart -> getAllThatIntersectsWithCriteria( interval, EmployeeIntervalEntry.EMPLOYEE.isIn( usersPart ) ) );
	}

	@Override
	public Collection<E> getAllThatIntersectsCopy( @Nullable DepartmentEntity department, IntervalCriteria<Date> interval )
	{
		// A null department adds no extra criterion, so entries from every department are
		// returned.
		return department == null
			? getAllThatIntersectsWithCriteria( interval )
			: getAllThatIntersectsWithCriteria( interval, EmployeeIntervalEntry.DEPARTMENT.isEqualTo( department ) );
	}

	@Override
	public Collection<E> getAllThatIntersects( @NotNull DepartmentEntity department, IntervalCriteria<Date> interval )
	{
		return getAllThatIntersectsWithCriteria( interval, EmployeeIntervalEntry.DEPARTMENT.isEqualTo( department ) );
	}

	@Override
	public Collection<E> getAllThatIntersects( @NotNull DepartmentEntity department, @NotNull User user, IntervalCriteria<Date> interval )
	{
		return getAllThatIntersectsWithCriteria( interval, EmployeeIntervalEntry.DEPARTMENT.isEqualTo( department ), EmployeeIntervalEntry.EMPLOYEE.isEqualTo( user ) );
	}

	@Override
	public Collection<E> getAllThatIntersects( User user, IntervalCriteria<Date> interval )
	{
		// Delegates to the Copy variant, so both names return the same kind of result.
		return getAllThatIntersectsCopy( user, interval );
	}

	@NotNull
	@Override
	public Map<User, List<E>> getAllThatIntersects( @NotNull DepartmentEntity department, @NotNull Collection<User> users, @NotNull IntervalCriteria<Date> interval )
	{
		// Department and user-part conditions are combined in each query, so only this
		// department's entries for the given users are fetched.
		Collection<E> data = PropertyUtil.split1( users, usersPart -> getAllThatIntersectsWithCriteria( interval, EmployeeIntervalEntry.DEPARTMENT.isEqualTo( department ), EmployeeIntervalEntry.EMPLOYEE.isIn( usersPart ) ) );

		Map<User, List<E>> result = new HashMap<>();
		// Rows are grouped by employee in fetch order; users with no intersecting entries get no
		// key at all rather than an empty list.
		data.forEach( row -> result.computeIfAbsent( row.getEmployee(), u -> new ArrayList<>() ).add( row ) );
		return result;
	}

	@Override
	public Collection<E> getAllThatIntersects( IntervalCriteria<Date> interval )
	{
		return getAllThatIntersectsWithCriteria( interval );
	}

	/**
	 * Получение списка интервалов, пересекающихся с заданным
	 * @param interval      заданный интервал
	 * @param criterions    дополнительные критерии отбора
	 * @return              соответствующие интервалы
	 */
	protected Collection<E> getAllThatIntersectsWithCriteria(IntervalCriteria<Date> interval, Criterion... criterions )
	{
		// Условие оставления даты строгой
		// Для левой границы - если строгая с одной стороны, то должна быть строгой и с другой
		// Обратное рассуждение и для правой границы.
		IntervalCriteria<Date> dateToCriteria = IntervalCriteria.greaterThan(interval.getFrom(), interval.isStrictFrom());
		// Crossed bounds: an entry intersects when DATE_FROM is below the interval end and DATE_TO
		// is above the interval start. Example: interval [10, 20) gives DATE_FROM < 20 and DATE_TO
		// >= 10, so an entry 5–12 is kept and 20–25 is not.
		IntervalCriteria<Date> dateFromCriteria = IntervalCriteria.lessThan(interval.getTo(), interval.isStrictTo());

		// Extra criteria are ANDed with both date conditions; results are ordered by DATE_TO with
		// the flag true.
		return HibernateUtil.fetchAll(
				cls,
				HibernateUtil.and( EmployeeIntervalEntry.DATE_FROM.satisfies( dateFromCriteria ), EmployeeIntervalEntry.DATE_TO.satisfies( dateToCriteria ), criterions ),
				EmployeeIntervalEntry.DATE_TO, true
		);
	}

	@Override
	public Collection<E> getAllByDateFrom( IntervalCriteria<Date> dateFromCriteria )
	{
		return selectEntities( dateFromCriteria, cls, null, EmployeeIntervalEntry.DATE_FROM );
	}

	@Override
	public Collection<E> getAllByDateTo( IntervalCriteria<Date> dateToCriteria )
	{
		return selectEntities( dateToCriteria, cls, null, EmployeeIntervalEntry.DATE_TO );
	}

	/**
	 * Возвращает данные, удовлетворяющие критериям поиска
	 *
	 * @param dateInterval
	 *                         интервал дат, которым должны удовлетворять даты в
	 *                         запросе
	 * @param entityClass
	 * 						   данный класс сущности
	 * @param dateProperty
	 *                         поле, по которому происходит отбор сущностей
	 * @param entityCriterion
	 *                         условие выборки сущностей
	 * @return сущности, удовлетворяющие критериям поиска
	 */
	public static <T extends CachedEntity> List<T> selectEntities( @NotNull IntervalCriteria<Date> dateInterval,
														    @NotNull Class<T> entityClass,
															@Nullable Criterion entityCriterion,
														    @NotNull ComparableProperty<Date> dateProperty )
	{
		// An empty interval can match nothing, so no query is issued and an empty list is
		// returned.
		if ( IntervalCriteria.isEmpty( dateInterval ) )
		{
			return Collections.emptyList();
		}

		// The date range is always applied; the entity criterion, when present, narrows it further
		// with AND.
		Criterion criterion = dateProperty.satisfies( dateInterval );

		if (entityCriterion != null)
		{
			criterion = HibernateUtil.and(criterion, entityCriterion);
		}

		// Results are ordered by the same date property that was filtered.
		return HibernateUtil.fetchAll( entityClass, criterion, dateProperty, true );
	}
}
