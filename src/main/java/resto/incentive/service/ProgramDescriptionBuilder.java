/*
 * Builds the ProgramDescription entries that explain an incentive program's payouts for one
 * employee over a period. The constructor fixes the program, employee, period and optional
 * incentive data. build() first checks that the employee belongs to the program and that the
 * period overlaps the program's availability. It then loads payments, matches them to
 * close-session events and revenue entries by session, and branches on compensation type and, for
 * revenue levels, on revenue calculation type. Monthly revenue programs go through
 * getMonthlyProgramDescription, which picks the reached level and asks createRevenueFormula for
 * the display string.
 */
package resto.incentive.service;

import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.RestoException;
import resto.back.accounting.AccountingTransaction;
import resto.back.employees.IncentivePayment;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.sales.dao.LoadedCloseSessionEvents;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.DepartmentService;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.event.RestoEvent;
import resto.front.User;
import resto.incentive.CalculationType;
import resto.incentive.CompensationType;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.RevenueKpiType;
import resto.incentive.SessionRevenueEntry;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Класс создает описание мотивационной программы - {@link ProgramDescription}.
 * 
 */
public class ProgramDescriptionBuilder {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Prints at most two fraction digits and no grouping separator, so 3.456 prints as "3.46" and
     * 12.50 as "12.5".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###.##");

    private IncentiveProgram program;
    private User employee;
    private IntervalCriteria<Date> period;

    /**
     * Read only for informational programs, whose payments are collected from it instead of loaded
     * from stored data.
     */
    @Nullable
    private IncentiveData incentiveData;

    /**
     * Nothing is checked here, but build() dereferences program, employee and period, so only
     * incentiveData may be null.
     */
    public ProgramDescriptionBuilder(IncentiveProgram program, User employee, IntervalCriteria<Date> period, @Nullable IncentiveData incentiveData) {
        this.program = program;
        this.employee = employee;
        this.period = period;
        this.incentiveData = incentiveData;
    }

    /**
     * Создает описание мотивационной программы в контексте конкреного пользователя и периода.
     */
    public Collection<ProgramDescription> build() {
        // Returns an empty list instead of null when the employee is not assigned to the program
        // or the period misses the program's availability, so callers can iterate without a check.
        if (!program.getEmployeesNotNull().contains(employee) || !IntervalCriteria.intersects(period, program.getAvailabilityPeriod())) {
            return Collections.emptyList();
        }

        Collection<ProgramDescription> result = new ArrayList<>();

        CompensationType compensationType = program.getCompensationType();
        LoadedIncentiveData data = RestoServiceLocator.get(LoadedIncentiveData.class);

        // Informational programs take their payments from the supplied incentiveData; every other
        // program loads this employee's stored payments for the program within the period.
        Collection<IncentivePayment> periodPayments = program.isInformational()
                ? IncentiveHelper.collectInformationalProgramPayments(incentiveData, employee)
                : data.findEmployeeProgramPayments(employee, program, period);
        CloseSessionEventsDao cseDao = RestoServiceLocator.get(LoadedCloseSessionEvents.class);
        // Session ids pass through a HashSet, so a session shared by several payments is requested
        // once.
        Collection<CloseSessionEvent> sessionEvents = cseDao.getBySessionIds(
                new HashSet<>(Collections2.transform(periodPayments, AccountingTransaction.FUNCTION_SESSION_ID)));
        // Maps.uniqueIndex throws IllegalArgumentException on a duplicate key, so each session id
        // must map to one event and each event to one revenue entry.
        Map<Guid, CloseSessionEvent> sessionEventMap = Maps.uniqueIndex(sessionEvents, event -> event.getSessionId());
        Collection<SessionRevenueEntry> revenueEntries = data.getRevenueEntries(sessionEvents, program, employee);
        Map<CloseSessionEvent, SessionRevenueEntry> revenueEntryMap = Maps.uniqueIndex(revenueEntries,
                SessionRevenueEntry.FUNCTION_SESSION);

        String currencyShortName = CorporationService.getCurrencyShortName();

        // Each branch adds one description per period payment, except monthly revenue programs and
        // revenue programs with no payments in the period, which add exactly one.
        switch (compensationType) {
        case FIXED_PAYMENT:
            for (IncentivePayment payment : periodPayments) {
                ProgramDescription description = new ProgramDescription(program);

                description.setSum(payment.getSum());

                String formula;
                Guid sessionId = payment.getSessionId();
                CloseSessionEvent sessionEvent = sessionEventMap.get(sessionId);
                String paymentSumFormatted = DECIMAL_FORMAT.format(payment.getSum());
                if (sessionEvent != null) {
                    description.setSessionEvent(sessionEvent);

                    // Revenue is reloaded for this single session instead of read from
                    // revenueEntryMap, and only the first returned entry is used.
                    revenueEntries = data.getRevenueEntries(Collections.singletonList(sessionEvent), program, employee);
                    Iterator<SessionRevenueEntry> iterator = revenueEntries.iterator();
                    if (iterator.hasNext()) {
                        SessionRevenueEntry revenueEntry = iterator.next();

                        BigDecimal fixedCompensationValue = program.getFixedCompensationValue();
                        String compensationFormatted = DECIMAL_FORMAT.format(fixedCompensationValue);
                        String revenueFormatted = DECIMAL_FORMAT.format(revenueEntry.getRevenue());
                        // With FIXED calculation the formula is revenue times the fixed value:
                        // revenue 1500 and value 2 give "1500 * 2" plus the currency. Otherwise
                        // the value is shown as a percent, as in "5% * 1500".
                        if (program.getCalculationType() == CalculationType.FIXED) {
                            formula = String.format("%s * %s %s", revenueFormatted, compensationFormatted,
                                    currencyShortName);
                        } else {
                            formula = String.format("%s%% * %s %s", compensationFormatted, revenueFormatted,
                                    currencyShortName);
                        }
                    } else {
                        // Without a revenue entry for the session, the formula shows only the
                        // formatted payment sum and currency.
                        formula = String.format("%s %s", paymentSumFormatted, currencyShortName);
                    }
                } else {
                    // The missing event is logged, and the description keeps no session event,
                    // only the plain sum formula.
                    LOG.warn.format("CloseSessionEvent is not found by session id=%s", sessionId);
                    formula = String.format("%s %s", paymentSumFormatted, currencyShortName);
                }
                description.setFormula(formula);
                result.add(description);
            }
            break;
        case QUANTITY:
            // Quantity payments get a sum and a session event but no formula. The event is null
            // when the lookup finds nothing.
            for (IncentivePayment payment : periodPayments) {
                ProgramDescription description = new ProgramDescription(program);

                description.setSum(payment.getSum());

                Guid sessionId = payment.getSessionId();
                CloseSessionEvent sessionEvent = sessionEventMap.get(sessionId);
                description.setSessionEvent(sessionEvent);

                result.add(description);
            }
            break;
        case REVENUE_LEVEL:
            // Revenue calculation types with no case here add nothing to the result.
            switch (program.getRevenueCalculationType()) {
            case MONTH:
                result.add(getMonthlyProgramDescription());
                break;
            case PERIOD:
            case ALL:
                // With no payments in the period, one description still reports progress: the
                // revenue accumulated so far, or the last level reached.
                if (periodPayments.isEmpty()) {
                    ProgramDescription description = new ProgramDescription(program);

                    // The lookup is repeated with a null period. An empty result means no level is
                    // recorded, so revenue is summed over the program's revenue period that ends
                    // at the requested period's end.
                    Collection<IncentivePayment> allPayments = data.findEmployeeProgramPayments(employee, program, null);
                    if (allPayments.isEmpty()) {
                        IntervalCriteria<Date> revenuePeriod = program.getRevenuePeriod(period.getTo());
                        revenueEntries = data.getRevenueEntries(Collections.singleton(employee), program, revenuePeriod);

                        BigDecimal revenue = DecimalUtils.sum(revenueEntries, SessionRevenueEntry.FUNCTION_REVENUE);
                        description.setRevenueLastLevelSum(revenue);
                    } else {
                        // allPayments is non-empty here, so Collections.max always finds the
                        // latest payment by event date. Its revenue level serves as both the
                        // reported level sum and the key for the level name.
                        IncentivePayment lastPayment = Collections.max(allPayments,
                                Ordering.natural().onResultOf(RestoEvent.FUNCTION_DATE));
                        BigDecimal revenueLevel = lastPayment.getRevenueLevel();

                        String levelName = program.getRevenueLevelNames().get(revenueLevel);
                        description.setRevenueLastLevelName(levelName);
                        description.setRevenueLastLevelSum(revenueLevel);
                    }
                    result.add(description);
                } else {
                    for (IncentivePayment payment : periodPayments) {
                        ProgramDescription description = new ProgramDescription(program);
                        description.setSum(payment.getSum());

                        Guid sessionId = payment.getSessionId();
                        CloseSessionEvent sessionEvent = sessionEventMap.get(sessionId);
                        description.setSessionEvent(sessionEvent);

                        // Computes cumulative revenue up to this payment's session: it sums every
                        // entry for the employee and program whose session opened no later than
                        // this one, counting a null revenue as zero. Sessions opened on days 1, 2
                        // and 3 with revenues 100, null and 50 give 100 for a payment on day 2.
                        Date dateTo = sessionEvent.getOpenDate();
                        BigDecimal revenueSum = data.getRevenueEntries(employee, program).stream()
                            .filter(entry -> entry.getCloseEvent().getOpenDate().compareTo(dateTo) <= 0)
                            .map(sessionEntry -> sessionEntry.getRevenue() != null ? sessionEntry.getRevenue() : BigDecimal.ZERO)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                        description.setRevenueLastLevelSum(revenueSum);

                        BigDecimal revenueLevel = payment.getRevenueLevel();
                        String levelName = program.getRevenueLevelNames().get(revenueLevel);
                        description.setRevenueLastLevelName(levelName);

                        result.add(description);
                    }
                }
                break;
            case SHIFT:
                for (IncentivePayment payment : periodPayments) {
                    ProgramDescription description = new ProgramDescription(program);
                    description.setSum(payment.getSum());

                    Guid sessionId = payment.getSessionId();
                    CloseSessionEvent sessionEvent = sessionEventMap.get(sessionId);
                    description.setSessionEvent(sessionEvent);

                    // A SHIFT description reports only that session's revenue, looked up in the
                    // map built before the switch.
                    SessionRevenueEntry revenueEntry = revenueEntryMap.get(sessionEvent);

                    BigDecimal revenueLevel = payment.getRevenueLevel();

                    description.setRevenueLastLevelSum(revenueEntry.getRevenue());

                    String levelName = program.getRevenueLevelNames().get(revenueLevel);
                    description.setRevenueLastLevelName(levelName);

                    result.add(description);
                }
                break;
            }
            break;
        default:
            // Any compensation type without a branch here fails loudly instead of returning an
            // empty list.
            throw RestoException.format("Unknown compensation type: %s", compensationType);
        }

        return result;
    }

    /**
     * Produces one description for a monthly revenue program. It computes the KPI chosen by the
     * program's revenue KPI type over the revenue window and finds the highest level threshold the
     * KPI reaches. It attaches the sum and formula from the latest payment in the covering
     * calendar months, if there is one.
     */
    public ProgramDescription getMonthlyProgramDescription() {
        // The revenue window is derived from the period start and must exist; requireNonNull
        // throws NullPointerException otherwise.
        IntervalCriteria<Date> revenuePeriod = Objects.requireNonNull(program.getRevenuePeriod(period.getFrom()));
        LoadedIncentiveData data = RestoServiceLocator.get(LoadedIncentiveData.class);

        ProgramDescription description = new ProgramDescription(program);
        description.setProgram(program);

        Collection<SessionRevenueEntry> revenueEntries = data.getRevenueEntries(Collections.singleton(employee), program, revenuePeriod);
        RevenueKpiType revenueKpiType = program.getRevenueKpiType();
        BigDecimal accountingRevenue;
        Map.Entry<BigDecimal, BigDecimal> levelEntry = null;

        // A TreeMap copy makes floorEntry return the highest threshold not above the KPI: with
        // thresholds 1000 and 5000, a KPI of 3200 picks 1000, and 800 reaches no level.
        TreeMap<BigDecimal, BigDecimal> revenueCompensationMap = new TreeMap<BigDecimal, BigDecimal>(program.getRevenueCompensationMap());
        switch (revenueKpiType) {
        case DIRECT_REVENUE:
            BigDecimal directRevenue = DecimalUtils.sum(revenueEntries, SessionRevenueEntry.FUNCTION_REVENUE);
            accountingRevenue = directRevenue;
            // Zero revenue leaves levelEntry null and the level sum unset, so no level counts as
            // reached.
            if (!DecimalUtils.isZero(directRevenue)) {
                description.setRevenueLastLevelSum(directRevenue);
                levelEntry = revenueCompensationMap.floorEntry(directRevenue);
            }

            break;
        case PERCENT_OF_TOTAL_REVENUE:
            // The KPI is filtered revenue as a percentage of unfiltered revenue. accountingRevenue
            // holds the unfiltered total, which the percent formula later multiplies.
            BigDecimal revenueUnfiltered = DecimalUtils.sum(
                    revenueEntries,
                    SessionRevenueEntry.FUNCTION_REVENUE_UNFILTERED
            );
            accountingRevenue = revenueUnfiltered;
            if (!DecimalUtils.isZero(revenueUnfiltered)) {
                BigDecimal revenueFiltered = DecimalUtils.sum(
                        revenueEntries,
                        SessionRevenueEntry.FUNCTION_REVENUE
                );
                BigDecimal programToAllRevenuePercent = IncentiveHelper.calculateRevenuePercentKpi(revenueFiltered, revenueUnfiltered);
                description.setRevenueLastLevelSum(programToAllRevenuePercent);
                levelEntry = revenueCompensationMap.floorEntry(programToAllRevenuePercent);
            }

            break;
        case REVENUE_PER_HOUR:
            BigDecimal revenueFiltered = DecimalUtils.sum(
                    revenueEntries,
                    SessionRevenueEntry.FUNCTION_REVENUE
            );
            accountingRevenue = revenueFiltered;
            // Worked minutes come from the same revenue entries. Revenue per hour and a level are
            // only computed when minutes are non-zero, so zero minutes report a zero KPI and no
            // level.
            BigDecimal workedMinutes = DecimalUtils.sum(
                    revenueEntries,
                    SessionRevenueEntry.FUNCTION_WORKED_MINUTES
            );
            BigDecimal revenuePerHour = BigDecimal.ZERO;
            if (!DecimalUtils.isZero(workedMinutes)) {
                revenuePerHour = IncentiveHelper.calculateRevenuePerHourKpi(revenueFiltered, workedMinutes);
                levelEntry = revenueCompensationMap.floorEntry(revenuePerHour);
            }

            description.setRevenueLastLevelSum(revenuePerHour);
            // longValue drops any fractional minutes.
            description.setWorkedMinutes(BigDecimal.valueOf(workedMinutes.longValue()));
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // Collects worked intervals inside a transaction, for the current department and the
            // full requested period rather than the revenue window. Their local-time lengths are
            // summed into the total minutes.
            Collection<DateInterval> intervals = em.callTransacted(() -> {
                DepartmentEntity rmsDepartment = DepartmentService.getCurrentDepartmentUnsafe();
                return RestoServiceLocator.get(PayrollCalculation.class).collectWorkedIntervals(
                        employee,
                        rmsDepartment,
                        period.getFrom(),
                        period.getTo()
                );
            });
            long workedMinutesTotal = 0L;
            for (DateInterval interval : intervals) {
                long lengthMinutes = interval.getLengthMinutesForLocalTimes();
                workedMinutesTotal += lengthMinutes;
            }
            description.setWorkedMinutesTotal(BigDecimal.valueOf(workedMinutesTotal));

            break;
        default:
            throw RestoException.format("Unknown revenue kpi type: %s", revenueKpiType);
        }

        // Stays null when no level is reached, and createRevenueFormula then gives no formula for
        // non-FIXED programs.
        BigDecimal levelCompensationValue = null;
        if (levelEntry != null) {
            BigDecimal levelValue  = levelEntry.getKey();
            levelCompensationValue = levelEntry.getValue();
            String levelName = program.getRevenueLevelNames().get(levelValue);
            description.setRevenueLastLevelName(levelName);
            description.setAnyLevelReached(true);
        }

        // Widens the payment lookup to whole calendar months: a period from 10 March to 20 April
        // searches from 1 March up to 1 May, the day after April ends.
        IntervalCriteria<Date> monthPeriod = IntervalCriteria.betweenIncludingLower(
                new LocalDate(period.getFrom()).withDayOfMonth(1).toDate(),
                DateUtils.toEndOfMonth(new LocalDate(period.getTo())).plusDays(1).toDate()
        );

        Collection<IncentivePayment> periodPayments =  data.findEmployeeProgramPayments(employee, program, monthPeriod);
        // Without payments, the description carries the KPI and level but no sum or formula.
        if (periodPayments.isEmpty()) {
            return description;
        }

        // periodPayments is non-empty here, so the latest payment by date supplies the reported
        // sum.
        IncentivePayment payment = Collections.max(periodPayments, Ordering.natural().onResultOf(RestoEvent.FUNCTION_DATE));
        BigDecimal paymentSum = payment.getSum();

        String formula = createRevenueFormula(accountingRevenue, levelCompensationValue, paymentSum);
        description.setFormula(formula);
        description.setSum(paymentSum);

        return description;
    }

    /**
     * FIXED programs show just the paid sum with the currency. Other programs show the level's
     * compensation as a percent of accountingRevenue, so level 5 and revenue 20000 give "5% *
     * 20000" plus the currency. The result is null when no level was reached.
     */
    @Nullable
    private String createRevenueFormula(BigDecimal accountingRevenue, @Nullable BigDecimal levelCompensationValue, BigDecimal sum) {
        String currencyShortName = CorporationService.getCurrencyShortName();

        String formula = null;
        if (program.getCalculationType() == CalculationType.FIXED) {
            formula = String.format("%s %s",
                   DECIMAL_FORMAT.format(sum),
                   currencyShortName
            );
        } else if (levelCompensationValue != null) {
            formula = String.format("%s%% * %s %s",
                    DECIMAL_FORMAT.format(levelCompensationValue),
                    DECIMAL_FORMAT.format(accountingRevenue),
                    currencyShortName
            );
        }

        return formula;
    }
}
