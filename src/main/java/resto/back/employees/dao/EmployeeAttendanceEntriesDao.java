/*
 * Adds attendance-specific queries to the generic employee interval queries. These cover lookups
 * by confirmed revision, intersection by personal session dates instead of the entry interval,
 * confirmed entries narrowed by department, and sessions open since a date.
 */
package resto.back.employees.dao;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.chain.corporation.DepartmentEntity;
import resto.front.User;
import resto.index.IntervalCriteria;

public interface EmployeeAttendanceEntriesDao extends EmployeeDataDao<EmployeeAttendanceEntry> {
    int getMinConfirmedRevisionByDate(@NotNull Date date);

    @NotNull
    Collection<EmployeeAttendanceEntry> getConfirmedAttendancesByRevision(int revision);

    @NotNull
    Collection<EmployeeAttendanceEntry> getAllThatIntersectsByPersonalSessionDates(User employee, IntervalCriteria<Date> interval);

    /**
     * The department is nullable here, and the implementation in this package returns a fresh
     * ArrayList that the caller may change.
     */
    @NotNull
    List<EmployeeAttendanceEntry> getConfirmedThatIntersectsCopy(final User employee, final IntervalCriteria<Date> interval,
                                                                  @Nullable final DepartmentEntity department);

    @NotNull
    List<EmployeeAttendanceEntry> getConfirmedThatIntersectsCopy(@Nullable final DepartmentEntity department, IntervalCriteria<Date> interval);

    @NotNull
    Collection<EmployeeAttendanceEntry> getAllOpenSessionsSince(Date dateFrom, User currentEmployee);
}
