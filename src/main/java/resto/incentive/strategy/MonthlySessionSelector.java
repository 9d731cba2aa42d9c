/*
 * Handles programs whose revenue is counted per calendar month. Sessions are grouped by the month
 * of their revenue date, and each month becomes one context clipped to the program's availability
 * period. Collecting sessions first works out which months are affected, either from a
 * recalculation period or from the given sessions, and then loads every session of the department
 * in those months. findPayments converts a context's period to transaction dates and keeps only
 * the payments of the context's department.
 */
package resto.incentive.strategy;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.RestoException;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.front.User;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.calculator.IncentiveCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.service.IncentiveData;
import resto.incentive.service.LoadedIncentiveData;
import resto.incentive.service.SessionData;
import resto.index.IntervalCriteria;
import resto.rpc.NotTransacted;
import resto.utils.DateUtils;

/**
 * @see IncentiveHelper#checkAvailability(IncentiveCalculator, CalculationContext, IncentiveProgram)
 */
public class MonthlySessionSelector extends DataSelector {

    /**
     * {@inheritDoc}
     * @see #collectSessions(IncentiveProgram, DepartmentEntity, IntervalCriteria, IntervalCriteria, Collection)
     */
    @Override
    protected Collection<CloseSessionEvent> doCollectSessions(IncentiveProgram program, DepartmentEntity department,
                                                              @Nullable IntervalCriteria<Date> recalculationPeriod,
                                                              @NotNull IntervalCriteria<Date> programAvailabilityPeriod,
                                                              @Nullable Collection<CloseSessionEvent> sessions) {
        // A set, so a month named by many sessions is loaded once; HashSet order means the months
        // are not loaded in date order.
        final Set<LocalDate> monthsToRecalculate = new HashSet<>();
        Collection<CloseSessionEvent> result = new ArrayList<>();
        // A recalculation period takes precedence, and any sessions passed in are then ignored.
        if (recalculationPeriod != null) {
            // Both ends are snapped to the first of their month. For example, a period from the
            // 15th of one month to the 3rd of the month two later yields three month keys.
            LocalDate from = new LocalDate(recalculationPeriod.getFrom()).withDayOfMonth(1);
            LocalDate to = new LocalDate(recalculationPeriod.getTo()).withDayOfMonth(1);
            // do-while always adds the starting month, even when the end lies before it.
            do {
                monthsToRecalculate.add(from);
                from = from.plusMonths(1);
            }
            while (from.isBefore(to) || from.isEqual(to));
        } else {
            // Without a period, sessions must be non-null or Validate throws. They only select
            // months; the full set of department sessions for those months is then loaded and
            // returned, not the sessions given.
            Validate.notNull(sessions);
            for (CloseSessionEvent session : sessions) {
                LocalDate firstDayOfMonth = new LocalDate(IncentiveHelper.FUNCTION_SESSION_DATE_REVENUE.apply(session));
                monthsToRecalculate.add(firstDayOfMonth.withDayOfMonth(1));
            }
        }
        for (LocalDate firstDayOfMonth : monthsToRecalculate) {
            // Last day of the month: the first of the next month minus one day.
            LocalDate lastDayOfMonth = firstDayOfMonth.plusMonths(1).minusDays(1);
            // Clips the month to the program's availability, taking the later start and the
            // earlier end; how a null end compares is decided by DATE_NULL_LAST_ORDERING.
            Date periodFrom = Ordering.natural().max(programAvailabilityPeriod.getFrom(), firstDayOfMonth.toDate());
            Date periodTo = DateUtils.DATE_NULL_LAST_ORDERING.min(programAvailabilityPeriod.getTo(), lastDayOfMonth.toDate());
            // Sessions are loaded month by month.
            // WARNING: don't use IntervalCriteria.betweenInclusive, cause if program ends at last day in month at 00:00 we can't guarantee that a last day in month will be in result query
            IntervalCriteria<Date> affectedPeriod = IntervalCriteria.betweenIncludingLower(periodFrom, new LocalDate(periodTo).plusDays(1).toDate());
            LoadedIncentiveData loadedIncentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);
            // Months do not overlap, so each month's sessions are appended separately.
            Collection<CloseSessionEvent> periodSessions = loadedIncentiveData.getSessions(department, affectedPeriod);
            result.addAll(periodSessions);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * {@link IncentiveCalculator#initContext(CalculationContext, boolean)}
     */
    @NotTransacted
    @Override
    public void initContexts(IncentiveData data, @NotNull IntervalCriteria<Date> programAvailabilityPeriod, boolean loadDataFromDb, boolean loadSales) {
        // Builds one context per month that has at least one session; months without sessions get
        // no context.
        List<SessionData> sessionDataList = data.getSessionDataList();
        IncentiveProgram program = data.getProgram();
        // Programs that are not monthly are rejected with a RestoException before any context is
        // built.
        if (!program.isRevenueMonthly())
            throw RestoException.format("Only monthly programs are allowed here.");

        // HashMultimap keeps a set per month, so equal SessionData values put twice count once.
        Multimap<LocalDate, SessionData> periodSessionMultimap = HashMultimap.create();
        for (SessionData sessionData : sessionDataList) {
            // The month is taken from the close event's revenue date, so a session crossing a
            // month boundary belongs wholly to one month.
            Date date = IncentiveHelper.FUNCTION_SESSION_DATE_REVENUE.apply(sessionData.getCloseEvent());
            LocalDate firstDayOfMonth = new LocalDate(date).withDayOfMonth(1);
            // we put the whole session to monthly period, so it will be calculate by time of close session
            periodSessionMultimap.put(firstDayOfMonth, sessionData);
        }

        Map<LocalDate, Collection<SessionData>> periodSessionMap = periodSessionMultimap.asMap();
        IncentiveCalculator calculator = data.getCalculator();
        DepartmentEntity department = data.getDepartment();
        List<CalculationContext> contexts = new ArrayList<>();
        for (Map.Entry<LocalDate, Collection<SessionData>> entry : periodSessionMap.entrySet()) {
            final LocalDate firstDayOfMonth = entry.getKey();
            // Same last day as above, reached by going to the first of the next month and stepping
            // back one day.
            final LocalDate lastDayOfMonth = new LocalDate(firstDayOfMonth).plusMonths(1).withDayOfMonth(1).minusDays(1);
            Collection<SessionData> sessionDataCollection = entry.getValue();
            // fit session only to period where incentive is active
            final Date startPeriod = Ordering.natural().max(programAvailabilityPeriod.getFrom(), firstDayOfMonth.toDate());
            final Date endPeriod = DateUtils.DATE_NULL_LAST_ORDERING.min(programAvailabilityPeriod.getTo(), lastDayOfMonth.toDate());
            // Both bounds are inclusive. The end is the start (00:00) of the month's last day, or
            // the program's earlier end.
            IntervalCriteria<Date> periodWithTime = IntervalCriteria.betweenInclusive(startPeriod, endPeriod);
            CalculationContext context = new CalculationContext(department, sessionDataCollection, periodWithTime);
            // The calculator prepares the context only when loadSales is set, passing
            // loadDataFromDb through; otherwise the context holds only its sessions and period.
            if (loadSales)  calculator.initContext(context, loadDataFromDb);
            contexts.add(context);
        }
        // The new list replaces any contexts already stored in data.
        data.setContexts(contexts);
    }

    @Override
    public Set<IncentivePayment> findPayments(CalculationContext context, @Nullable User employee, IncentiveProgram program) {
        IntervalCriteria<Date> sessionPeriod = context.getPeriodWithTime();
        // а до того момента интервалы не пересекаются после преобразования логикой :
        //       IncentivePayment.getTransactionDate(), поэтому преобразуем границы интервалов
        Date transactionPeriodFrom = sessionPeriod.getFrom() != null
                ? IncentivePayment.getTransactionDate(sessionPeriod.getFrom(), program)
                : null;
        // Each bound is mapped through getTransactionDate for this program; a null bound stays
        // null and keeps the interval open on that side. The strictness of both ends is copied
        // from the session period.
        Date transactionPeriodTo = sessionPeriod.getTo() != null
                ? IncentivePayment.getTransactionDate(sessionPeriod.getTo(), program)
                : null;
        IntervalCriteria<Date> transactionPeriod = new IntervalCriteria<>(
                transactionPeriodFrom, sessionPeriod.isStrictFrom(),
                transactionPeriodTo, sessionPeriod.isStrictTo()
        );
        LoadedIncentiveData loadedIncentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);
        DepartmentEntity department = context.getDepartment();
        // The lookup is by employee, program and transaction period, so payments of other
        // departments can come back and are filtered next.
        Collection<IncentivePayment> payments = loadedIncentiveData.findEmployeeProgramPayments(employee, program, transactionPeriod);
        // Keeps only payments whose department equals the context's department, and copies them
        // into a new set.
        final Collection<IncentivePayment> departmentPayments = Collections2.filter(payments,
                Predicates.compose(Predicates.equalTo(department), IncentivePayment.FUNCTION_DEPARTMENT));
        return new HashSet<>(departmentPayments);
    }

    @Override
    public boolean isApplicable(IncentiveProgram program) {
        // True exactly when the program counts revenue monthly, the only case initContexts
        // accepts.
        return program.isRevenueMonthly();
    }
}
