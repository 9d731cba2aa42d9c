/*
 * Serves attendance entries from an in-memory entity manager and reuses the interval queries of
 * LoadedEmployeeData. It also registers one extra index keyed by employee and personal session
 * end. The constructor adds that index to the entity manager, and the personal-session queries
 * read through it. The confirmed-entry queries first collect intersecting copies, then filter them
 * with a payroll predicate into a new ArrayList.
 */
package resto.back.employees.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.payroll.PayrollCalculation;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.utils.Functions;

@ServiceContext(RestoContexts.AEM)
public class LoadedAttendanceEntries extends LoadedEmployeeData<EmployeeAttendanceEntry>
        implements EmployeeAttendanceEntriesDao {

    /**
     * Indexed view over attendance entries, keyed by employee, with the personal session end as
     * the date dimension and Guid as id, built with the IDENTITY hashing strategy.
     */
    private final DefaultIndexedView<EmployeeAttendanceEntry, User, Date, Guid> indexByPersonalSessionDateTo;

    public LoadedAttendanceEntries(AbstractMemoryEntityManager entityManager) {
        super(EmployeeAttendanceEntry.class, entityManager);

        indexByPersonalSessionDateTo = DefaultIndexedView.createIndexedView("EmployeeAttendanceEntry_employee",
                EmployeeAttendanceEntry.FUNCTION_EMPLOYEE, EmployeeAttendanceEntry.FUNCTION_PERSONAL_SESSION_END,
                IndexHashingStrategy.IDENTITY);
        // Registered under EmployeeAttendanceEntry so the entity manager holds this view;
        // getAllThatIntersectsByPersonalSessionDates and getAllOpenSessionsSince query through it.
        entityManager.addIndexedView(EmployeeAttendanceEntry.class, indexByPersonalSessionDateTo);
    }

    @Override
    public int getMinConfirmedRevisionByDate(@NotNull final Date date) {
        throw new UnsupportedOperationException("Cannot get min revision in AEM mode");
    }

    @Override
    @NotNull
    public Collection<EmployeeAttendanceEntry> getConfirmedAttendancesByRevision(int revision) {
        throw new UnsupportedOperationException("Cannot get attendances by revision in AEM mode");
    }

    @Override
    @NotNull
    public Collection<EmployeeAttendanceEntry> getAllThatIntersectsByPersonalSessionDates(
            final User employee, final IntervalCriteria<Date> dateInterval) {
        // Calls the inherited overload that takes an explicit index, so entries are matched
        // through the personal-session index rather than the default one.
        return getAllThatIntersectsCopy(indexByPersonalSessionDateTo, employee, dateInterval);
    }

    @Override
    @NotNull
    public List<EmployeeAttendanceEntry> getConfirmedThatIntersectsCopy(User employee, IntervalCriteria<Date> interval,
                                                                        @Nullable final DepartmentEntity department) {
        final Collection<EmployeeAttendanceEntry> attendances = getAllThatIntersectsCopy(employee, interval);
        // The department is passed into the payroll predicate, which filters the employee's
        // intersecting entries together with the confirmation check.
        return new ArrayList<>(Functions.filter(attendances,
                PayrollCalculation.fromSameDepartmentAndConfirmedPredicate(department)));
    }

    @Override
    @NotNull
    public List<EmployeeAttendanceEntry> getConfirmedThatIntersectsCopy(@Nullable final DepartmentEntity department,
                                                                        final IntervalCriteria<Date> interval) {
        final Collection<EmployeeAttendanceEntry> attendances = getAllThatIntersectsCopy(department, interval);
        // The department has already narrowed the intersecting set, so the predicate receives null
        // here.
        return new ArrayList<>(Functions.filter(attendances,
                PayrollCalculation.fromSameDepartmentAndConfirmedPredicate(null)));
    }

    @Override
    @NotNull
    public Collection<EmployeeAttendanceEntry> getAllOpenSessionsSince(Date dateFrom, User currentEmployee) {
        // The interval has only a lower bound at dateFrom and is searched against the
        // personal-session index for this employee.
        final IntervalCriteria<Date> activeSession = IntervalCriteria.greaterThan(dateFrom);
        return getAllThatIntersectsCopy(indexByPersonalSessionDateTo, currentEmployee, activeSession);
    }
}
