/*
 * Base class for the strategies that pick close-session events for an incentive program, build
 * calculation contexts from them and turn each employee's calculator result into saved payments.
 * Subclasses choose the sessions in doCollectSessions, fill IncentiveData with contexts in
 * initContexts, and also supply findPayments and isApplicable. calculate walks those contexts, so
 * initContexts has to run on the same data first. Static counters, shared by every selector
 * instance, cap debug logging per program and switch to trace once a limit is passed. They are
 * reset whenever the calculate invocation id changes.
 */
package resto.incentive.strategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.IncentiveCalculation;
import resto.back.employees.IncentivePayment;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentTable;
import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.front.User;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.calculator.IncentiveCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.service.IncentiveData;
import resto.index.IntervalCriteria;
import resto.replication.ServerInstance;
import resto.rpc.NotTransacted;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

public abstract class DataSelector {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Number of log lines per program, within one invocation, written at debug level; later lines
     * go to trace.
     */
    private static final int MAX_SPAM = 10;

    /**
     * Count of contexts processed per program since the counters were last reset, used to choose
     * the log level in calculate.
     */
    @NotNull
    private static Map<IncentiveProgram, Integer> spamProgramsCount = new HashMap<>();
    /**
     * Count of per-employee calculations per program since the last reset, summed over all
     * contexts of that program.
     */
    @NotNull
    private static Map<IncentiveProgram, Integer> spamUserCount = new HashMap<>();
    /**
     * Invocation id that both counters belong to; null before the first call.
     */
    @Nullable
    private static IncentiveCalculation.CalculateInvocationId spamRequestId = null;

    @Transactional
    @SuppressWarnings("UnusedDeclaration")
    public Collection<IncentivePayment> calculate(IncentiveData data, @Nullable Collection<User> employees) {
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        // Requires the caller to be inside the executor's context before any shared state is
        // touched.
        executor.assertInsideContext();
        IncentiveCalculation.CalculateInvocationId requestId = IncentiveCalculation.getCalculateInvocationIdNullable();
        // A new invocation id starts a fresh log budget. If the id is null, spamRequestId stays
        // null and the counters are cleared on every call.
        if (spamRequestId == null || !spamRequestId.equals(requestId)) {
            spamProgramsCount.clear();
            spamUserCount.clear();
            spamRequestId = requestId;
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);

        IncentiveCalculator calculator = data.getCalculator();
        IncentiveProgram program = data.getProgram();
        Collection<IncentivePayment> calculatedPayments = new ArrayList<>();

        for (CalculationContext context : data.getContexts()) {
            // merge increments the counter per program, so with MAX_SPAM 10 the 11th context and
            // all later ones log at trace.
            int count = spamProgramsCount.merge(program, 1, Integer::sum);
            RestoLoggerForLevel log = count <= MAX_SPAM ? LOG.debug : LOG.trace;
            log.format("Calculating program %s[%s] {'%s'} for %s", program.getClass().getSimpleName(), program.getId(), program.getName(), context);

            // Exactly once per program and invocation, at the tenth context, an extra debug line
            // says that the rest appear only in trace.
            if (count == MAX_SPAM) {
                LOG.debug.format("Calculating program %s[%s] {'%s'}... only first %d intervals are shown, see trace log for details",
                        program.getClass().getSimpleName(), program.getId(), program.getName(), MAX_SPAM);
            }

            // The calculator still runs for informational programs, but its map is discarded, so
            // nothing is saved or returned.
            if (program.isInformational()) {
                // в информационных программах выплаты не предусмотрены
                calculate(calculator, context, employees);
            } else {
                final Map<User, IncentivePayment> userBonuses = calculate(calculator, context, employees);
                for (Map.Entry<User, IncentivePayment> userPayment : userBonuses.entrySet()) {
                    final IncentivePayment payment = userPayment.getValue();
                    final User employee = userPayment.getKey();

                    // The fixed date is taken from the payment's original date before anything
                    // else changes. It is written back further down only for payments that are
                    // kept.
                    final Date fixedDate = RestoServiceLocator.get(EntityManager.class).fixDate(payment.getDate());

                    BigDecimal paymentSum = payment.getSum();
                    // The payment strategy is looked up for the payment's date as the calculator
                    // produced it.
                    PaymentStrategy paymentStrategy = paymentTable.getByDate(employee, payment.getDate());

                    // A null or zero sum drops the payment entirely: it is neither saved nor
                    // returned.
                    if (!DecimalUtils.isNullOrZero(paymentSum)) {
                        // A missing strategy is only logged; the payment is still dated, saved and
                        // returned with its department unchanged.
                        if (paymentStrategy == null) {
                            LOG.warn.format("Employee have no PaymentStrategy at date %s: %s", payment.getDate(), employee);
                        } else {
                            DepartmentEntity salaryDepartment = paymentStrategy.getSalaryDepartment();
                            // The department moves to the salary department only on a chain
                            // server, and only when the strategy has one. A null
                            // allowed-department list accepts any department, while a salary
                            // department outside a non-null list keeps the old department and logs
                            // a warning.
                            if (ServerInstance.isChain() && salaryDepartment != null) {
                                final Collection<DepartmentEntity> allowedDepartments = payment.getAllowedDepartments();
                                if (allowedDepartments != null && !allowedDepartments.contains(salaryDepartment)) {
                                    LOG.warn.format("Incentive program %s is not applicable to salary department %s of employee %s", program, salaryDepartment, employee);
                                } else
                                    payment.setDepartmentWithBackup(salaryDepartment);
                            }
                        }
                        // restore date with time
                        payment.setDate(fixedDate);
                        // Payments the entity manager already holds are still added to the result
                        // but are not saved again here.
                        if (!em.contains(payment)) {   // if payment isn't exist in db
                            payment.save();
                        }
                        calculatedPayments.add(payment);
                    }
                }
            }
        }

        // The list can hold several payments for one employee when the data has several contexts.
        return calculatedPayments;
    }

    /**
     * Производит начисление для указанной программы и ее данных.
     * Следует помнить, что исходный контекст будет изменен.
     *
     * @param calculator           калькулятор
     * @param context              контекст расчета
     * @param usersToRecalculate   если список не задан, пересчитывается все для данной программы,
     *                             иначе только для заданных пользователей
     * @return расчитанные данные
     */
    private Map<User, IncentivePayment> calculate(IncentiveCalculator calculator,
                                                  CalculationContext context,
                                                  @Nullable Collection<User> usersToRecalculate) {
        // The program comes from the calculator, not from the IncentiveData used by the caller.
        final IncentiveProgram program = calculator.getProgram();
        // When the program is not available for this context, no participant is calculated and the
        // caller gets an empty map.
        if (!IncentiveHelper.checkAvailability(calculator, context, program)) {
            return Collections.emptyMap();
        }
        Map<User, IncentivePayment> result = new HashMap<>();
        // employeesNotNull - copy, cause user could made deleted in our session
        Set<User> users = new HashSet<>(program.getEmployeesNotNull());
        // Participants come from a set copied from the program, so each user is calculated at most
        // once per context.
        for (User participant : users) {
            // выбираем все свои сессии, а также те что пришли принудительно
            if (!isEmployeeApplicable(usersToRecalculate, participant)) {
                continue;
            }

            // This counter grows across all contexts of the program, so the debug budget covers
            // the whole invocation, not each context separately.
            int count = spamUserCount.merge(program, 1, Integer::sum);
            RestoLoggerForLevel log = count <= MAX_SPAM ? LOG.debug : LOG.trace;
            log.format("Calculating bonus for program=%s and employee=%s", program, participant);

            if (count == MAX_SPAM) {
                LOG.debug.format("Only first random entries for program are shown, see trace for details: limit=%d, program=%s", MAX_SPAM, program);
            }
            // для каждого участника создаем новый контекст, чтобы не учитывать расчет,
            // полученный для предыдущего участника (работает наследование контекстов)
            IncentivePayment bonusPayment = calculator.doCalculation(new CalculationContext(context), participant);
            // A null result leaves the employee out of the map, so the caller neither saves nor
            // returns anything for them.
            if (bonusPayment != null) {
                result.put(participant, bonusPayment);
                log.format("Bonus changed: %s", bonusPayment);
            } else {
                log.format("Bonus was not changed");
            }
        }
        return result;
    }

    /**
     * Deleted users are always excluded, even when they are listed. A null list admits every other
     * participant, while an empty list admits none.
     */
    private static boolean isEmployeeApplicable(@Nullable Collection<User> usersToRecalculate, User participant) {
        return !participant.isDeleted() &&
                (usersToRecalculate == null || usersToRecalculate.contains(participant));
    }

    /**
     * Behavior depends from {@link #doCollectSessions}
     * @param sessions если сессии заданы, они участвую как {@link #doCollectSessions(IncentiveProgram, DepartmentEntity, IntervalCriteria, IntervalCriteria, java.util.Collection)} и
     *                                                                                                         как {@link #initContexts(IncentiveData, IntervalCriteria, boolean, boolean)}
     *                                                                                                         Иначе только как {@link #initContexts(IncentiveData, IntervalCriteria, boolean, boolean)}
     */
    @SuppressWarnings("unchecked")
    public Collection<CloseSessionEvent> collectSessions(IncentiveProgram program, DepartmentEntity department,
                                                         @Nullable IntervalCriteria<Date> recalculationPeriod,
                                                         @Nullable IntervalCriteria<Date> programAvailabilityPeriod,
                                                         @Nullable Collection<CloseSessionEvent> sessions) {
        // The programAvailabilityPeriod is passed on as received, even though it may be null here.
        final Collection<CloseSessionEvent> sessionEvents =
                doCollectSessions(program, department, recalculationPeriod, programAvailabilityPeriod, sessions);
        // The edition check comes from EditionManager, whereas calculate uses
        // ServerInstance.isChain for its department rule.
        if (EditionManager.getInstance().current().isChain()) { // in chain edition only closed sessions are taken
            // In the chain edition a new list holding only closed sessions is returned; otherwise
            // the subclass's collection is returned as is.
            return sessionEvents.stream().filter(CloseSessionEvent::isClosed).collect(Collectors.toList());
        } else {
            return sessionEvents;
        }
    }

    /**
     * Выбрать сессии для программы у и заведения.
     * Overriding class takes into account revenue calculation type.
     *
     * Behavior depends from nullability and presence of params:
     * a) @param sessions, @param recalculationPeriod - is an empty list doesn't matters and prevails any other params
     * a) @param sessions, @param programAvailabilityPeriod - take sessions only intersected with programAvailabilityPeriod
     * b.1) @param recalculationPeriod - recalculation for period
     * b.2) @param programAvailabilityPeriod - availability program period will tracking
     * c) @param sessions - all will analyze
     *
     */
    protected abstract Collection<CloseSessionEvent> doCollectSessions(IncentiveProgram program, DepartmentEntity department,
                                                                       @Nullable IntervalCriteria<Date> recalculationPeriod,
                                                                       @NotNull IntervalCriteria<Date> programAvailabilityPeriod,
                                                                       @Nullable Collection<CloseSessionEvent> sessions);

    /**
     * Tells whether this selector handles the given program's revenue mode.
     */
    public abstract boolean isApplicable(IncentiveProgram program);

    /**
     * Implementations store the contexts they build back into data, and calculate later reads them
     * from there.
     */
    @NotTransacted
    public abstract void initContexts(IncentiveData data,
                                      @NotNull IntervalCriteria<Date> programAvailabilityPeriod,
                                      boolean loadDataFromDb,
                                      boolean loadSales);


    /**
     * Returns the existing payments of the program that match the context; a null employee is
     * passed on to the lookup as given.
     */
    public abstract Set<IncentivePayment> findPayments(CalculationContext context, @Nullable User employee, IncentiveProgram program);

}
