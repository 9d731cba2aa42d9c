/*
 * Rebuilds an employee's future payment strategies when a role's schedule type changes, from an
 * apply date fixed at construction. The constructor resolves the payment table, both schedule
 * types and the apply date. handle reads the strategies intersecting that date onward and splits
 * them into per-role PayrollCalculationInfo items. It rewrites the items of the changed role
 * through one of two processing methods and writes the rebuilt strategies back over the table in
 * date order. Items fetched by handle are changed in place before they are copied or regrouped.
 */
package resto.back.employees.payroll;

import static resto.back.employees.payroll.RoleScheduleType.STEADY_SALARY;
import static resto.utils.DateUtils.areEqual;
import static resto.utils.DateUtils.isBeforeOrEqual;
import static resto.utils.DateUtils.toFirstDayOfNextMonth;
import static resto.utils.DateUtils.toStartOfTheMonth;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

import resto.RestoException;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentTable;
import resto.back.employees.UserValidator;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateUtils;

public class RoleScheduleTypeChangeHandler {

    @NotNull
    private final PaymentTable paymentTable;
    /**
     * First day the change takes effect, at local midnight; set once in the constructor and shared
     * by every handle call on this instance.
     */
    @NotNull
    private final Date applySince;
    /**
     * Set after the first validation of applySince, so a handler reused for several employees
     * validates the date once.
     */
    private boolean applySinceChecked;

    @NotNull
    private final Role originalRole;
    @NotNull
    private final Role updatedRole;
    @NotNull
    private final RoleScheduleType oldSchedule;
    @NotNull
    private final RoleScheduleType newSchedule;

    /**
     * True when either side of the change is STEADY_SALARY; only then is the apply date moved to a
     * month boundary.
     */
    private final boolean isToOrFromSteadySalary;

    /**
     * Items are matched against originalRole by equals, while updatedRole contributes only its
     * schedule type.
     */
    public RoleScheduleTypeChangeHandler(@NotNull Role originalRole,
                                         @NotNull Role updatedRole) {
        this.paymentTable = RestoServiceLocator.get(PaymentTable.class);

        this.originalRole = originalRole;
        this.updatedRole = updatedRole;

        this.oldSchedule = originalRole.getScheduleType();
        this.newSchedule = updatedRole.getScheduleType();

        this.isToOrFromSteadySalary = newSchedule == STEADY_SALARY || oldSchedule == STEADY_SALARY;

        // Example: on the 15th of March with a steady-salary side the date becomes the 1st of
        // April, while the 1st of March stays as is; without steady salary the change applies from
        // today.
        Date applySince = new LocalDate(new Date()).toDate();
        if (isToOrFromSteadySalary && !areEqual(applySince, toStartOfTheMonth(applySince))) {
            applySince = toFirstDayOfNextMonth(applySince);
        }
        this.applySince = applySince;
    }

    /**
     * Returns without changes when the schedule type is unchanged or no strategy from applySince
     * onward involves originalRole; otherwise penalties from applySince on are cleared before
     * strategies are rewritten.
     */
    public void handle(User employee) {
        if (oldSchedule == newSchedule) {
            return;
        }

        // The check runs before any table read or write; if it throws, the flag stays false and
        // the next call validates again.
        if (!applySinceChecked) {
            UserValidator.checkPaymentSetting(applySince);
            applySinceChecked = true;
        }

        List<PaymentStrategy> originalPaymentStrategies = paymentTable.getAllByIntersection(
                employee, applySince, DateUtils.MAX_DATE)
                .stream()
                .sorted((o1, o2) -> o1.getDateFrom().compareTo(o2.getDateFrom()))
                .collect(Collectors.toList());

        List<PayrollCalculationInfo> payrollCalculationInfos = originalPaymentStrategies.stream()
                .flatMap(ps -> PayrollCalculationInfoImpl.extractFrom(ps).stream())
                .collect(Collectors.toList());

        // The query returns strategies that merely intersect applySince, so an item may start
        // earlier; its start is clamped to applySince, and the loop also records whether
        // originalRole appears at all.
        boolean anyStrategyWithUpdatedRole = false;
        for (Iterator<PayrollCalculationInfo> iterator = payrollCalculationInfos.iterator(); iterator.hasNext(); ) {
            PayrollCalculationInfo payrollCalculationInfo = iterator.next();
            if (payrollCalculationInfo.getDateFrom().before(applySince)) {
                payrollCalculationInfo.setDateFrom(applySince);
            }
            if (Objects.equals(payrollCalculationInfo.getRole(), originalRole)) {
                anyStrategyWithUpdatedRole = true;
            }
        }
        if (!anyStrategyWithUpdatedRole) {
            return;
        }

        PayrollCalculation payrollCalculation = RestoServiceLocator.get(PayrollCalculation.class);
        // Placed after the early returns, so penalties stay untouched when nothing is rewritten.
        payrollCalculation.cleanPenalties(employee, applySince, DateUtils.MAX_DATE);

        Set<PayrollCalculationInfo> resultPayrollCalculationInfos;
        // The old type is not consulted: a change away from steady salary and a change between two
        // other types take the same path.
        if (newSchedule == STEADY_SALARY) {
            resultPayrollCalculationInfos = processToSteadySalary(payrollCalculationInfos);
        } else {
            resultPayrollCalculationInfos = processNotToSteadySalary(payrollCalculationInfos);
        }


        List<PaymentStrategy> paymentStrategies =
                PayrollCalculationInfoImpl.buildPaymentStrategies(resultPayrollCalculationInfos);

        // The first rebuilt strategy is compared with the one in force on applySince so that an
        // unchanged leading period is not written again.
        PaymentStrategy firstPaymentStrategy = paymentStrategies.get(0);
        PaymentStrategy paymentStrategyOnApplyDate = paymentTable.getByDate(employee, applySince);
        if (paymentStrategyOnApplyDate != null && PaymentStrategy.areEqualExceptDates(paymentStrategies.get(0), paymentStrategyOnApplyDate)) {
            // If the existing strategy differs only in dates and lasts at least as long, the first
            // rebuilt one adds nothing and is dropped; otherwise, when EntityManager.isInPeriod
            // accepts the existing start, the first rebuilt one is stretched back to that start.
            if (DateUtils.isAfterOrEqual(paymentStrategyOnApplyDate.getDateTo(), firstPaymentStrategy.getDateTo())) {
                paymentStrategies.remove(0);
            }
            else if (RestoServiceLocator.get(EntityManager.class).isInPeriod(paymentStrategyOnApplyDate.getDateFrom())) {
                firstPaymentStrategy.setDateFrom(paymentStrategyOnApplyDate.getDateFrom());
            }
        }

        // Results come from HashSets, so start-date order is restored before each strategy is
        // written with insertItemOver.
        paymentStrategies.stream()
                .sorted((ps1, ps2) -> ps1.getDateFrom().compareTo(ps2.getDateFrom()))
                .forEach(paymentTable::insertItemOver);

    }

    /**
     * Items of other roles pass through; items of originalRole get the new type, and one starting
     * before applySince is split there into a part ending at applySince and a copy starting at it.
     */
    private Set<PayrollCalculationInfo> processNotToSteadySalary(List<PayrollCalculationInfo> payrollCalculationInfos) {
        if (newSchedule == STEADY_SALARY) {
            throw RestoException.format("processNotSteadySalary cannot be called in order to process a change to steady salary.");
        }

        Set<PayrollCalculationInfo> resultPayrollCalculationInfos = new HashSet<>();
        // These are the caller's list entries, so setScheduleType and setDateTo change them in
        // place.
        for (PayrollCalculationInfo calcInfo : payrollCalculationInfos) {
            if (!Objects.equals(calcInfo.getRole(), originalRole)) {
                resultPayrollCalculationInfos.add(calcInfo);
            } else if (DateUtils.isAfterOrEqual(calcInfo.getDateFrom(), applySince)) {
                calcInfo.setScheduleType(newSchedule);
                resultPayrollCalculationInfos.add(calcInfo);
            } else {
                calcInfo.setScheduleType(newSchedule);
                final PayrollCalculationInfo right = createCopy(calcInfo);
                right.setDateFrom(applySince);
                right.setScheduleType(newSchedule);
                calcInfo.setDateTo(applySince);
                resultPayrollCalculationInfos.add(calcInfo);
                resultPayrollCalculationInfos.add(right);
            }
        }

        return resultPayrollCalculationInfos;
    }

    /**
     * Copies every constructor field, including role, type and both dates, so the copy's dates or
     * type can change without touching the source.
     */
    private PayrollCalculationInfo createCopy(PayrollCalculationInfo sourceCalcInfo) {
        return new PayrollCalculationInfoImpl(
                sourceCalcInfo.getPaymentPerHour(),
                sourceCalcInfo.getSteadySalary(), sourceCalcInfo.getSalaryDepartment(),
                sourceCalcInfo.getEmployee(), sourceCalcInfo.getRole(), sourceCalcInfo.getScheduleType(),
                sourceCalcInfo.getDateFrom(), sourceCalcInfo.getDateTo());
    }

    /**
     * Works in two passes: originalRole periods overlapping an existing steady-salary item take
     * that item's values over whole months, and the remaining periods from applySince on become
     * steady-salary items built from the role's own values, also widened to whole months. Items of
     * other roles are kept as they are.
     */
    private Set<PayrollCalculationInfo> processToSteadySalary(List<PayrollCalculationInfo> payrollCalculationInfos) {
        Set<PayrollCalculationInfo> result = new HashSet<>();

        List<PayrollCalculationInfo> steadyInfos = new ArrayList<>();
        for (PayrollCalculationInfo payrollCalculationInfo: payrollCalculationInfos) {
            if (!Objects.equals(payrollCalculationInfo.getRole(), originalRole)) {
                result.add(payrollCalculationInfo);
            }
            // Steady items of any role are collected, not only those of originalRole.
            if (payrollCalculationInfo.getScheduleType() == STEADY_SALARY) {
                steadyInfos.add(payrollCalculationInfo);
            }
        }

        List<Interval> steadyIntervals = new ArrayList<>();

        for (PayrollCalculationInfo steadyInfo: steadyInfos) {
            // Two periods overlap when either starts inside the other. Each overlapping role item
            // is widened to whole months, then clamped to the steady item: the 10th of March to
            // the 20th of May inside a steady item from the 1st of January to the 1st of December
            // becomes the 1st of March to the 1st of June. The results are then combined by
            // DateUtils.merge.
            List<Interval> updatedRolePayrollIntervals = DateUtils.merge(payrollCalculationInfos.stream()
                    .filter(pci -> Objects.equals(pci.getRole(), originalRole))
                    .filter(pci -> DateUtils.isBetweenIncludingLower(pci.getDateFrom(), steadyInfo.getDateFrom(), steadyInfo.getDateTo())
                            || DateUtils.isBetweenIncludingLower(steadyInfo.getDateFrom(), pci.getDateFrom(), pci.getDateTo()))
                    .map(pci -> {
                        Date dateFrom = toStartOfTheMonth(pci.getDateFrom());
                        Date dateTo = pci.getDateTo();
                        if (!areEqual(dateTo, toStartOfTheMonth(dateTo))) {
                            dateTo = toFirstDayOfNextMonth(dateTo);
                        }
                        if (dateFrom.before(steadyInfo.getDateFrom())) {
                            dateFrom = steadyInfo.getDateFrom();
                        }
                        if (dateTo.after(steadyInfo.getDateTo())) {
                            dateTo = steadyInfo.getDateTo();
                        }
                        return new Interval(dateFrom.getTime(), dateTo.getTime());
                    })
                    .collect(Collectors.toList()));
            // Each interval gets a copy of the steady item reassigned to originalRole, so the role
            // takes that item's salary values for those months.
            for (Interval interval: updatedRolePayrollIntervals) {
                PayrollCalculationInfo newCalcInfo = createCopy(steadyInfo);
                newCalcInfo.setRole(originalRole);
                newCalcInfo.setDateFrom(interval.getStart().toDate());
                newCalcInfo.setDateTo(interval.getEnd().toDate());
                result.add(newCalcInfo);
            }

            steadyIntervals.addAll(updatedRolePayrollIntervals);
        }

        // handle uncovered intervals
        Interval baseInterval = new Interval(new DateTime(applySince.getTime()), new DateTime(DateUtils.MAX_DATE.getTime()));
        // Complement of the collected steady intervals within applySince to MAX_DATE; these
        // periods get steady items built from the role's own values.
        List<Interval> uncoveredIntervals = DateUtils.invertIntervals(baseInterval, steadyIntervals);

        for (Interval uncoveredInterval: uncoveredIntervals) {
            Date uncoveredFrom = uncoveredInterval.getStart().toDate();
            Date uncoveredTo = uncoveredInterval.getEnd().toDate();

            // Copies clipped to the uncovered period, leaving the fetched items unchanged.
            List<PayrollCalculationInfo> uncoveredCalcInfos = payrollCalculationInfos.stream()
                    .filter(pci -> Objects.equals(pci.getRole(), originalRole))
                    .filter(pci -> DateUtils.isBetweenIncludingLower(pci.getDateFrom(), uncoveredFrom, uncoveredTo)
                        || DateUtils.isBetweenIncludingLower(uncoveredFrom, pci.getDateFrom(), pci.getDateTo()))
                    .map(pci -> {
                        PayrollCalculationInfo copy = createCopy(pci);
                        if (copy.getDateFrom().before(uncoveredFrom)) {
                            copy.setDateFrom(uncoveredFrom);
                        }
                        if (copy.getDateTo().after(uncoveredTo)) {
                            copy.setDateTo(uncoveredTo);
                        }
                        return copy;
                    })
                    .collect(Collectors.toList());

            for (PayrollCalculationInfo uncoveredCalcInfo: uncoveredCalcInfos) {
                Date startOfDateFromMonth = DateUtils.toStartOfTheMonth(uncoveredCalcInfo.getDateFrom());
                Date startOfDateFromNextMonth = DateUtils.toFirstDayOfNextMonth(uncoveredCalcInfo.getDateFrom());

                // checks if the dateFrom of this strategy is the last part of the first month payroll
                // so we should copy it to the first day of the month
                List<PayrollCalculationInfo> firstMonthPayrollCalcInfos =
                        getIntersectingInterval(uncoveredCalcInfos, startOfDateFromMonth, startOfDateFromNextMonth);
                // Among the clipped items intersecting this item's first month, sorted by start,
                // only the last continues, so a month shared by two items gets one steady item
                // with the later item's values.
                if (!firstMonthPayrollCalcInfos.get(firstMonthPayrollCalcInfos.size() - 1).equals(uncoveredCalcInfo)) {
                    continue;
                }
                // Example: an item from the 10th of March to the 15th of June yields a steady item
                // from the 1st of March to the 1st of April.
                PayrollCalculationInfo copy = createCopy(uncoveredCalcInfo);
                copy.setScheduleType(STEADY_SALARY);
                copy.setDateFrom(startOfDateFromMonth);
                copy.setDateTo(startOfDateFromNextMonth);
                result.add(copy);

                // The last-month and middle-month steps run only when the item ends after the
                // start of the following month.
                if (!areEqual(startOfDateFromNextMonth, uncoveredCalcInfo.getDateTo())
                        && !uncoveredCalcInfo.getDateTo().before(startOfDateFromNextMonth)) {
                    // An end on a month's first day is exclusive, so the previous month is the
                    // last one: an end of the 1st of June makes May last, while the 15th of June
                    // makes June last.
                    Date lastCoveredDay = uncoveredCalcInfo.getDateTo();
                    if (areEqual(lastCoveredDay, toStartOfTheMonth(lastCoveredDay))) {
                        lastCoveredDay = new LocalDate(lastCoveredDay).minusDays(1).toDate();
                    }
                    Date startOfDateToMonth = DateUtils.toStartOfTheMonth(lastCoveredDay);
                    Date startOfDateToNextMonth = DateUtils.toFirstDayOfNextMonth(lastCoveredDay);
                    // checks if this strategy is the last part of the last month payroll
                    // so we should copy it over the whole last month
                    if (isBeforeOrEqual(startOfDateToNextMonth, DateUtils.MAX_DATE)) {
                        // Skipped when the last month would reach past MAX_DATE; otherwise the
                        // same latest-start rule decides whether this item fills the whole last
                        // month.
                        List<PayrollCalculationInfo> lastMonthPayrollCalcInfos =
                                getIntersectingInterval(uncoveredCalcInfos, startOfDateToMonth, startOfDateToNextMonth);
                        if (lastMonthPayrollCalcInfos.get(lastMonthPayrollCalcInfos.size() - 1).equals(uncoveredCalcInfo)) {
                            copy = createCopy(uncoveredCalcInfo);
                            copy.setScheduleType(STEADY_SALARY);
                            copy.setDateFrom(startOfDateToMonth);
                            copy.setDateTo(startOfDateToNextMonth);
                            result.add(copy);
                        }
                    }
                    // Fills the full months between first and last month, e.g. the 1st of April to
                    // the 1st of June for the item ending the 15th of June; nothing is added when
                    // those months are adjacent.
                    if (startOfDateToMonth.after(startOfDateFromNextMonth)) {
                        copy = createCopy(uncoveredCalcInfo);
                        copy.setScheduleType(STEADY_SALARY);
                        copy.setDateFrom(startOfDateFromNextMonth);
                        copy.setDateTo(startOfDateToMonth);
                        result.add(copy);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Uses the same either-starts-inside-the-other overlap test and sorts by start date so the
     * caller can pick the latest-starting item.
     */
    private List<PayrollCalculationInfo> getIntersectingInterval(List<PayrollCalculationInfo> allPayrollCalculationInfos,
                                                                 Date from, Date to) {
        return allPayrollCalculationInfos.stream()
                .filter(pci -> DateUtils.isBetweenIncludingLower(pci.getDateFrom(), from, to)
                        || DateUtils.isBetweenIncludingLower(from, pci.getDateFrom(), pci.getDateTo()))
                .sorted((pci1, pci2) -> pci1.getDateFrom().compareTo(pci2.getDateFrom()))
                .collect(Collectors.toList());
    }
}
