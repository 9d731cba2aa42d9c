/*
 * Handles programs calculated session by session: every session in the data becomes its own
 * context. Sessions come either from storage for a recalculation period or from the given
 * sessions, filtered to the department. Payments are looked up by the ids of a context's sessions.
 */
package resto.incentive.strategy;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.front.User;
import resto.incentive.IncentiveProgram;
import resto.incentive.RevenueCalculationType;
import resto.incentive.calculator.IncentiveCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.service.IncentiveData;
import resto.incentive.service.LoadedIncentiveData;
import resto.incentive.service.SessionData;
import resto.index.IntervalCriteria;
import resto.rpc.NotTransacted;

/**
 * @see resto.incentive.IncentiveHelper#checkAvailability(IncentiveCalculator, CalculationContext, IncentiveProgram)
 */
public class SingleSessionSelector extends DataSelector {

    /**
     * {@inheritDoc}
     * @see #collectSessions(IncentiveProgram, DepartmentEntity, IntervalCriteria, IntervalCriteria, Collection)
     */
    @Override
    protected Collection<CloseSessionEvent> doCollectSessions(IncentiveProgram program, DepartmentEntity department,
                                                              @Nullable IntervalCriteria<Date> recalculationPeriod,
                                                              @NotNull IntervalCriteria<Date> programAvailabilityPeriod,
                                                              @Nullable Collection<CloseSessionEvent> sessions) {
        // With a recalculation period, the department's sessions for exactly that period are
        // loaded. The availability period is not used here.
        if (recalculationPeriod != null) {
            LoadedIncentiveData data = RestoServiceLocator.get(LoadedIncentiveData.class);
            return data.getSessions(department, recalculationPeriod);
        } else {
            // Without a period, sessions must be non-null or Validate throws. Guava's filter
            // returns a live view of the given collection, holding only sessions of this
            // department.
            Validate.notNull(sessions);
            return Collections2.filter(sessions,
                    Predicates.compose(Predicates.equalTo(department), CloseSessionEvent.FUNCTION_DEPARTMENT));
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * {@link IncentiveCalculator#initContext(CalculationContext, boolean)}
     *
     * @see IncentiveCalculator#initContext(CalculationContext, boolean)
     */
    @NotTransacted
    @Override
    public void initContexts(IncentiveData data, @NotNull IntervalCriteria<Date> programAvailabilityPeriod, boolean loadDataFromDb, boolean loadSales) {
        // One context per SessionData, in list order; unlike the monthly selector, no period is
        // clipped to program availability.
        IncentiveCalculator calculator = data.getCalculator();
        DepartmentEntity department = data.getDepartment();
        List<CalculationContext> contexts = new ArrayList<>();

        for (SessionData sessionData : data.getSessionDataList()) {
            CalculationContext context = new CalculationContext(department, sessionData);
            // The calculator prepares the context only when loadSales is set, passing
            // loadDataFromDb through.
            if (loadSales) calculator.initContext(context, loadDataFromDb);
            contexts.add(context);
        }

        data.setContexts(contexts);
    }

    @Override
    public Set<IncentivePayment> findPayments(CalculationContext context, @Nullable User employee, IncentiveProgram program) {
        // The session ids are passed as a lazy transformed view of the context's sessions.
        Collection<CloseSessionEvent> sessionEvents = context.collectSessions();
        LoadedIncentiveData loadedIncentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);
        Collection<IncentivePayment> payments = loadedIncentiveData.findPayments(Collections2.transform(sessionEvents,
                        session -> session.getSessionId()),
                program, employee
        );
        // Copied into a new set, so payments returned twice by the lookup appear once.
        return new HashSet<>(payments);
    }

    @Override
    public boolean isApplicable(IncentiveProgram program) {
        RevenueCalculationType revCalcType = program.getRevenueCalculationType();
        // True for programs that are not revenue based, and for revenue programs whose calculation
        // type is anything other than MONTH, null included.
        return !program.isRevenueBased() || revCalcType != RevenueCalculationType.MONTH;
    }

}
