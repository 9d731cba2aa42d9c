/*
 * Queries employee attendance entries through Hibernate, adding revision lookups and
 * personal-session searches on top of the interval queries inherited from the generic employee
 * interval store. One revision query finds the lowest revision among closed entries ending on or
 * after a date, falling back to the global revision. The other lists closed entries at or above a
 * revision. Confirmation is checked in memory with PREDICATE_IS_CONFIRMED after the database
 * returns rows, so unconfirmed entries are still loaded before being dropped.
 */
package resto.back.employees.dao;

import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeIntervalEntry;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoContexts;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.revisions.RevisionDao;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.replication.Replicatable;

/**
 *  Время работы сотрудников
 */
@ServiceContext(RestoContexts.NOT_AEM)
public class AllAttendanceEntries
	extends AllEmployeeData<EmployeeAttendanceEntry>
	implements EmployeeAttendanceEntriesDao
{
	
	public AllAttendanceEntries()
	{
		super( EmployeeAttendanceEntry.class );
	}
	
	@Override
	public int getMinConfirmedRevisionByDate( @NotNull Date date)
	{
		// Only closed entries count here (DATE_TO set and not earlier than date); the projection
		// asks the database for the smallest revision among them instead of loading rows.
		Criteria criteria = HibernateSession.get().createCriteria( EmployeeAttendanceEntry.class );
		criteria.add( Restrictions.and( EmployeeAttendanceEntry.DATE_TO.isNotNull(), EmployeeAttendanceEntry.DATE_TO.greaterOrEquals( date )));
		criteria.setProjection( Replicatable.REVISION_PROPERTY.min() );
		Integer result = (Integer) criteria.uniqueResult();
		// A null result (no matching rows) and a minimum of zero or below are treated alike: e.g.
		// a minimum of 0 returns the global revision rather than 0.
		if ( result != null && result > 0 )
		{
			return result;
		}
		else
		{
			// Возвращаем глобальную ревизию
			RevisionDao revisions = RestoServiceLocator.get( RevisionDao.class );
			return revisions.getGlobalRevision();
		}
	}

	@NotNull
	@Override
	public Collection<EmployeeAttendanceEntry> getConfirmedAttendancesByRevision( int revision )
	{
		// Rows are loaded by revision and closed state first, then Guava's Collections2.filter
		// wraps them in a filtered view that keeps only confirmed entries.
		return Collections2.filter(
			TypedCriteria.forClass( EmployeeAttendanceEntry.class )
				.addAll( Replicatable.REVISION_PROPERTY.greaterOrEquals( revision ), EmployeeAttendanceEntry.DATE_TO.isNotNull() )
				.list(),
			EmployeeAttendanceEntry.PREDICATE_IS_CONFIRMED );
	}

	@NotNull
	@Override
	public Collection<EmployeeAttendanceEntry> getAllOpenSessionsSince(Date date, User employee)
	{
		// Matches this employee's sessions whose personal start is after date (as
		// IntervalCriteria.greaterThan defines it) and whose personal end is still empty, i.e.
		// sessions not yet closed.
		IntervalCriteria<Date> dateCriteria = IntervalCriteria.greaterThan(date);
		TypedCriteria<EmployeeAttendanceEntry> criteria = TypedCriteria.forClass(EmployeeAttendanceEntry.class);
		criteria.add(
				HibernateUtil.and(
						EmployeeAttendanceEntry.PERSONAL_SESSION_START.satisfies( dateCriteria ),
						EmployeeAttendanceEntry.PERSONAL_SESSION_END.isNull(),
						EmployeeAttendanceEntry.EMPLOYEE.isEqualTo( employee )
				)
		);
		return criteria.list();
	}

	@NotNull
	@Override
	public Collection<EmployeeAttendanceEntry> getAllThatIntersectsByPersonalSessionDates(User employee, IntervalCriteria<Date> interval)
	{
		// The bounds are crossed on purpose: a session intersects the interval when it ends after
		// the interval starts and starts before the interval ends, each keeping the interval's own
		// strictness. Example: interval 10:00–12:00 and session 11:00–13:00 match because 11:00 <
		// 12:00 and 13:00 > 10:00.
		IntervalCriteria<Date> dateToCriteria = IntervalCriteria.greaterThan(interval.getFrom(), interval.isStrictFrom());
		IntervalCriteria<Date> dateFromCriteria = IntervalCriteria.lessThan(interval.getTo(), interval.isStrictTo());

		TypedCriteria<EmployeeAttendanceEntry> criteria = TypedCriteria.forClass(EmployeeAttendanceEntry.class);
		criteria.add(
				HibernateUtil.and(
						EmployeeIntervalEntry.EMPLOYEE.isEqualTo(employee),
						EmployeeAttendanceEntry.PERSONAL_SESSION_START.satisfies( dateFromCriteria ),
						EmployeeAttendanceEntry.PERSONAL_SESSION_END.satisfies( dateToCriteria )
				)
		);
		return criteria.list();
	}

	@NotNull
	@Override
	public List<EmployeeAttendanceEntry> getConfirmedThatIntersectsCopy(User employee, IntervalCriteria<Date> interval, @Nullable DepartmentEntity department)
	{
		// The conjunction is built up step by step so the department condition can be added only
		// when a department is given.
		Conjunction criterion = Restrictions.conjunction();
		criterion.add(EmployeeIntervalEntry.EMPLOYEE.isEqualTo(employee));

		if (department != null)
			criterion.add(EmployeeIntervalEntry.DEPARTMENT.isEqualTo(department));

		// Copying into a new ArrayList gives the caller its own list instead of a view over the
		// loaded rows.
		return new ArrayList<>(Collections2.filter(getAllThatIntersectsWithCriteria(interval, criterion), EmployeeAttendanceEntry.PREDICATE_IS_CONFIRMED));
	}

	@NotNull
	@Override
	public List<EmployeeAttendanceEntry> getConfirmedThatIntersectsCopy(@Nullable DepartmentEntity department, IntervalCriteria<Date> interval)
	{
		Conjunction criterion = Restrictions.conjunction();
		if (department != null)
			criterion.add(EmployeeIntervalEntry.DEPARTMENT.isEqualTo(department));

		// With no department the conjunction stays empty and adds no restriction, so confirmed
		// entries of every department that intersect the interval are returned.
		return new ArrayList<>(Collections2.filter(getAllThatIntersectsWithCriteria(interval, criterion), EmployeeAttendanceEntry.PREDICATE_IS_CONFIRMED));
	}
}
