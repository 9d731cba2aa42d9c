/*
 * Keeps in-memory indexes over session revenue entries, close-session events and incentive
 * payments, and answers the incentive service's lookups from them. The entity-manager constructor
 * registers each index with the manager, and every query method then reads one index by key, by
 * key and date range, or across all keys for a range. Some queries narrow the index result further
 * with Guava predicates or stream filters on program or employee.
 */
package resto.incentive.service;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.SessionRevenueEntry;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.utils.Functions;
import resto.utils.collect.CollectionsUtil;

public class LoadedIncentiveData {

    /**
     * Revenue entries keyed by program, with the session date as the Date dimension that range
     * searches use.
     */
    private final DefaultIndexedView<SessionRevenueEntry, IncentiveProgram, Date, Guid> revenueProgramIndex =
            DefaultIndexedView.createIndexedView("SessionRevenueEntry_incentiveProgram",
                    SessionRevenueEntry.FUNCTION_PROGRAM,
                    SessionRevenueEntry.FUNCTION_SESSION_DATE, IndexHashingStrategy.IDENTITY);

    /**
     * Revenue entries keyed by the close-session event they belong to, dated by session date.
     */
    private final DefaultIndexedView<SessionRevenueEntry, CloseSessionEvent, Date, Guid> revenueSessionIndex =
            DefaultIndexedView.createIndexedView("SessionRevenueEntry_closeSessionEvent",
                    SessionRevenueEntry.FUNCTION_SESSION,
                    SessionRevenueEntry.FUNCTION_SESSION_DATE, IndexHashingStrategy.IDENTITY);

    /**
     * Revenue entries keyed by employee, dated by session date; the user-based queries and the
     * multi-user range query read it.
     */
    private final DefaultIndexedView<SessionRevenueEntry, User, Date, Guid> revenueUserIndex =
            DefaultIndexedView.createIndexedView("SessionRevenueEntry_employee",
                    SessionRevenueEntry.FUNCTION_EMPLOYEE,
                    SessionRevenueEntry.FUNCTION_SESSION_DATE, IndexHashingStrategy.IDENTITY);

    /**
     * Revenue entries keyed by close-event, employee and program ids together. The Triplet is
     * built anew on each call, both here and in findRevenueEntry, so keys must match by equality
     * rather than by reference, hence EQUALITY_NOTNULL.
     */
    private final DefaultIndexedView<SessionRevenueEntry, Triplet<Guid, Guid, Guid>, Date, Guid> revenueKeyIndex =
            DefaultIndexedView.createIndexedView("SessionRevenueEntry_tripleCSEEmployeeProgram",
                    entry -> Triplet.with(entry.getCloseEvent().getId(),
                            entry.getEmployee().getId(), entry.getProgram().getId()),
                    SessionRevenueEntry.FUNCTION_SESSION_DATE, IndexHashingStrategy.EQUALITY_NOTNULL);

    /**
     * Payments keyed by program, dated by the accounting transaction date.
     */
    private final DefaultIndexedView<IncentivePayment, IncentiveProgram, Date, Guid> paymentProgramIndex =
            DefaultIndexedView.createIndexedView("IncentivePayment_program",
                    IncentivePayment.FUNCTION_PROGRAM, AccountingTransaction.FUNCTION_DATE,
                    IndexHashingStrategy.IDENTITY);

    /**
     * Payments keyed by employee; its range-union search also serves the date-only payment query.
     */
    private final DefaultIndexedView<IncentivePayment, User, Date, Guid> paymentUserIndex =
            DefaultIndexedView.createIndexedView("IncentivePayment_employee",
                    IncentivePayment.FUNCTION_EMPLOYEE, AccountingTransaction.FUNCTION_DATE,
                    IndexHashingStrategy.IDENTITY);

    /**
     * Payments keyed by session Guid. The Guid keys are compared by equality, so lookups work with
     * any equal Guid instance passed in.
     */
    private final DefaultIndexedView<IncentivePayment, Guid, Date, Guid> paymentSessionIndex =
            DefaultIndexedView.createIndexedView("IncentivePayment_sessionId",
                    IncentivePayment.FUNCTION_SESSION_ID, AccountingTransaction.FUNCTION_DATE,
                    IndexHashingStrategy.EQUALITY_NOTNULL);

    /**
     * Close-session events keyed by department but dated by IncentiveHelper's revenue date
     * function, not the event's own date.
     */
    private final DefaultIndexedView<CloseSessionEvent, DepartmentEntity, Date, Guid> sessionDepartmentRevenueIndex =
            DefaultIndexedView.createIndexedView("CloseSessionEvent_department_dateRevenue",
                    CloseSessionEvent.FUNCTION_DEPARTMENT,
                    IncentiveHelper.FUNCTION_SESSION_DATE_REVENUE, IndexHashingStrategy.IDENTITY);

    /**
     * Close-session events keyed by department and dated by the event date; getSessions reads it.
     */
    private final DefaultIndexedView<CloseSessionEvent, DepartmentEntity, Date, Guid> sessionDepartmentIndex =
            DefaultIndexedView.createIndexedView("CloseSessionEvent_department_date",
                    CloseSessionEvent.FUNCTION_DEPARTMENT, CloseSessionEvent.FUNCTION_DATE, IndexHashingStrategy.IDENTITY);

    private AbstractMemoryEntityManager em;

    /**
     * Registers no views with any entity manager and leaves em null.
     */
    public LoadedIncentiveData() {}

    /**
     * Each index must be added for the entity class it indexes; an index that is not added here is
     * never registered with the manager.
     */
    public LoadedIncentiveData(AbstractMemoryEntityManager entityManager) {
        em = entityManager;
        em.addIndexedView(SessionRevenueEntry.class, revenueProgramIndex);
        em.addIndexedView(SessionRevenueEntry.class, revenueUserIndex);
        em.addIndexedView(SessionRevenueEntry.class, revenueSessionIndex);
        em.addIndexedView(SessionRevenueEntry.class, revenueKeyIndex);

        em.addIndexedView(CloseSessionEvent.class, sessionDepartmentIndex);
        em.addIndexedView(CloseSessionEvent.class, sessionDepartmentRevenueIndex);

        em.addIndexedView(IncentivePayment.class, paymentProgramIndex);
        em.addIndexedView(IncentivePayment.class, paymentUserIndex);
        em.addIndexedView(IncentivePayment.class, paymentSessionIndex);

    }

    /**
     * Program entries whose session date falls within period.
     */
    public Collection<SessionRevenueEntry> getRevenueEntries(IncentiveProgram program, IntervalCriteria<Date> period) {
        return revenueProgramIndex.searchRange(program, period);
    }

    public Collection<SessionRevenueEntry> getRevenueEntries(IncentiveProgram program) {
        return revenueProgramIndex.getAll(program);
    }

    public Collection<SessionRevenueEntry> getRevenueEntries(CloseSessionEvent sessionEvent) {
        return revenueSessionIndex.getAll(sessionEvent);
    }

    /**
     * At least one of program and employee must be non-null: with both null the predicate list
     * stays empty and Validate.notEmpty throws. For example, program set and employee null yields
     * one predicate, so the result is every entry of the given sessions that belongs to that
     * program, for any employee.
     */
    public Collection<SessionRevenueEntry> getRevenueEntries(Collection<CloseSessionEvent> sessionEvents, IncentiveProgram program, User employee) {
        Collection<SessionRevenueEntry> entries = revenueSessionIndex.getAll(sessionEvents);

        LinkedList<Predicate<SessionRevenueEntry>> predicates = new LinkedList<>();

        if (program != null) {
            Predicate<SessionRevenueEntry> programPredicate = Predicates.compose(
                    Predicates.equalTo(program), SessionRevenueEntry.FUNCTION_PROGRAM);
            predicates.add(programPredicate);
        }

        if (employee != null) {
            Predicate<SessionRevenueEntry> employeePredicate = Predicates.compose(
                    Predicates.equalTo(employee), SessionRevenueEntry.FUNCTION_EMPLOYEE);
            predicates.add(employeePredicate);
        }

        Validate.notEmpty(predicates);

        // Predicates.and requires every collected predicate to hold for an entry.
        return Functions.filter(entries, Predicates.and(predicates));
    }

    public Collection<SessionRevenueEntry> getRevenueEntries(User user) {
        return revenueUserIndex.getAll(user);
    }

    /**
     * Looks up all of the user's entries, then keeps those whose program equals the given one; no
     * date limit applies.
     */
    public Collection<SessionRevenueEntry> getRevenueEntries(User user, IncentiveProgram program) {
        final Collection<SessionRevenueEntry> userEntries = revenueUserIndex.getAll(user);

        return userEntries.stream()
                .filter(entry -> entry.getProgram().equals(program))
                .collect(Collectors.toList());
    }

    /**
     * Runs one date-range search per user and appends the matches, so entries come grouped by user
     * in the users' iteration order. The program must be non-null, since equals is called on it.
     */
    public Collection<SessionRevenueEntry> getRevenueEntries(Collection<User> users, IncentiveProgram program, @NotNull IntervalCriteria<Date> revenuePeriod) {
        final Collection<SessionRevenueEntry> result = new ArrayList<>();

        for (User user : users) {
            Collection<SessionRevenueEntry> userEntries = revenueUserIndex.searchRange(user, revenuePeriod);

            userEntries.stream()
                    .filter(entry -> program.equals(entry.getProgram()))
                    .forEach(result::add);
        }

        return result;
    }

    /**
     * A null department means no department filter: the range is searched across every department
     * key.
     */
    public Collection<CloseSessionEvent> getSessions(@Nullable DepartmentEntity departmentEntity, @NotNull IntervalCriteria<Date> period) {
        if (departmentEntity == null) {
            return sessionDepartmentIndex.searchRangeUnion(period);
        }

        return sessionDepartmentIndex.searchRange(departmentEntity, period);
    }

    /**
     * Payments for all the given programs, with no date limit.
     */
    public Collection<IncentivePayment> findProgramPayments(Collection<IncentiveProgram> programs) {
        return paymentProgramIndex.getAll(programs);
    }

    public Collection<IncentivePayment> findProgramPayments(IncentiveProgram program, IntervalCriteria<Date> period) {
        return paymentProgramIndex.searchRange(program, period);
    }

    public Collection<IncentivePayment> findProgramPayments(IncentiveProgram program) {
        return paymentProgramIndex.getAll(program);
    }

    /**
     * A null employees collection returns every payment of the sessions, while an empty one
     * filters all of them out. The employees are converted once by optimizeForContains before the
     * per-payment contains checks.
     */
    public Collection<IncentivePayment> findPayments(Collection<Guid> sessionIds, @Nullable Collection<User> employees) {
        if (employees != null) {
            final Collection<User> optimizedEmployees = CollectionsUtil.optimizeForContains(employees);

            return Functions.filter(paymentSessionIndex.getAll(sessionIds), payment -> optimizedEmployees.contains(payment.getEmployee()));
        } else {
            return paymentSessionIndex.getAll(sessionIds);
        }
    }

    /**
     * A null employee matches payments of any employee; the program must always match by equals.
     */
    public Collection<IncentivePayment> findPayments(Collection<Guid> sessionIds, IncentiveProgram program, @Nullable User employee) {
        return Functions.filter(paymentSessionIndex.getAll(sessionIds), payment -> {
            IncentivePayment input = payment;
            return (employee == null || employee.equals(input.getEmployee())) && input.getProgram().equals(program);
        });
    }

    /**
     * Searches every employee key of the payment index, so the result holds all payments dated
     * within period regardless of employee or program.
     */
    public Collection<IncentivePayment> findPayments(IntervalCriteria<Date> period) {
        return paymentUserIndex.searchRangeUnion(period);
    }

    public Collection<IncentivePayment> findEmployeePayments(User employee) {
        return paymentUserIndex.getAll(employee);
    }

    /**
     * Returns the single entry for that session, employee and program, or null when none is
     * indexed.
     */
    @Nullable
    public SessionRevenueEntry findRevenueEntry(Guid closeSessionEvent, Guid employee, Guid program) {
        return revenueKeyIndex.getUniqueElement(Triplet.with(closeSessionEvent, employee, program));
    }

    /**
     * A null period takes all of the program's payments instead of a range search; a null employee
     * skips the employee filter and returns the program's payments unfiltered.
     */
    public Collection<IncentivePayment> findEmployeeProgramPayments(@Nullable User employee,
                                                                    IncentiveProgram program,
                                                                    @Nullable IntervalCriteria<Date> period) {
        Collection<IncentivePayment> incentivePayments;

        if (period != null) {
            incentivePayments = paymentProgramIndex.searchRange(program, period);
        } else {
            incentivePayments = paymentProgramIndex.getAll(program);
        }

        if (employee != null) {
            return Functions.filter(incentivePayments, Predicates.compose(Predicates.equalTo(employee), IncentivePayment.FUNCTION_EMPLOYEE));
        } else {
            return incentivePayments;
        }
    }
}
