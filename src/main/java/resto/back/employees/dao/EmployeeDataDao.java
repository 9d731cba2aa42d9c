/*
 * Declares the query contract shared by DAOs of employee interval entries of type E. Every query
 * takes an IntervalCriteria over dates and narrows by employee, by department or by both. It
 * matches either by intersection with the interval or by the entry's start or end date alone.
 */
package resto.back.employees.dao;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeIntervalEntry;
import resto.chain.corporation.DepartmentEntity;
import resto.front.User;
import resto.index.IntervalCriteria;

public interface EmployeeDataDao<E extends EmployeeIntervalEntry> {
    Collection<User> getEmployees();

    /**
     * The Copy variants sit beside the plain getAllThatIntersects overloads, and their department
     * parameter is nullable, while the plain department overloads are annotated non-null.
     */
    Collection<E> getAllThatIntersectsCopy(User employee, IntervalCriteria<Date> interval);

    Collection<E> getAllThatIntersectsCopy(@Nullable final DepartmentEntity department, IntervalCriteria<Date> interval);

    Collection<E> getAllThatIntersects(User employee, IntervalCriteria<Date> interval);

    /**
     * Unlike the other queries, this one groups results per employee for a given set of employees
     * in one department and returns a map keyed by User.
     */
    @NotNull
    Map<User, ? extends Collection<E>> getAllThatIntersects(@NotNull final DepartmentEntity department,
                                                            @NotNull final Collection<User> employees,
                                                            @NotNull final IntervalCriteria<Date> interval);

    Collection<E> getAllThatIntersects(IntervalCriteria<Date> interval);

    Collection<E> getAllThatIntersects(@NotNull final DepartmentEntity department, IntervalCriteria<Date> interval);

    Collection<E> getAllThatIntersects(@NotNull final DepartmentEntity department, @NotNull final User employee,
                                       IntervalCriteria<Date> interval);

    Collection<E> getAllByDateFrom(User employee, IntervalCriteria<Date> interval);

    Collection<E> getAllByDateFrom(Collection<User> employees, IntervalCriteria<Date> interval);

    Collection<E> getAllByDateFrom(IntervalCriteria<Date> interval);

    Collection<E> getAllByDateTo(IntervalCriteria<Date> interval);

    Collection<E> getAllByDateTo(final User employee, final IntervalCriteria<Date> interval);
}
