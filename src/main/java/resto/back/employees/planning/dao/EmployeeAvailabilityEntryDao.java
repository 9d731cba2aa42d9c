/*
 * Contract for finding availability entries that overlap a date interval, grouped by employee; the
 * in-memory implementation treats a null employee collection as all employees.
 */
package resto.back.employees.planning.dao;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.planning.model.EmployeeAvailabilityEntry;
import resto.front.User;
import resto.index.IntervalCriteria;

public interface EmployeeAvailabilityEntryDao {
    Map<User, List<EmployeeAvailabilityEntry>>
    getAllThatIntersects(@NotNull IntervalCriteria<Date> interval, @Nullable Collection<User> employees);
}
