/*
 * Turns payment strategies into flat payroll calculation infos and back. extractFrom splits one
 * PaymentStrategy into one info for its own role plus one per specification item, and
 * buildPaymentStrategies reverses that over any mix of dated infos. The reverse path cuts the
 * timeline at every info boundary, builds one strategy per covered interval with
 * buildPaymentStrategy, and then joins neighbouring strategies through merge. Each info instance
 * also carries a single role's hourly rate, steady salary, schedule type, salary department,
 * employee and date range.
 */
package resto.back.employees.payroll;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentStrategySpecificationItem;
import resto.back.employees.PaymentTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

/**
 * Класс, который собирает воедино результаты разных вторых стратегий одной первой стратегии выплат.
 * Под {@link PaymentStrategySpecificationItem}ом неявно понимается та самая "вторая стратегия" из
 * "первая/вторая стратегия выплат".
 * <p/>
 * Данные о сотруднике и отделении-источнике зарплаты берутся из {@link PaymentStrategy}.
 * <p/>
 *
 * @see PaymentStrategy
 * @see PaymentStrategySpecificationItem
 */
public class PayrollCalculationInfoImpl implements PayrollCalculationInfo {
    /**
     * Rates of the one role this info describes; equals and hashCode compare them through
     * DecimalUtils rather than BigDecimal.equals.
     */
    private BigDecimal paymentPerHour;
    private BigDecimal steadySalary;
    private DepartmentEntity salaryDepartment;
    private User employee;
    /**
     * May be null; buildPaymentStrategy matches roles with Objects.equals, so a null role here
     * matches a null main role.
     */
    @Nullable
    private Role role;
    private RoleScheduleType scheduleType;
    private Date dateFrom;
    private Date dateTo;

    /**
     * Stores the given Date objects as they are, whereas setDateFrom and setDateTo store copies
     * made by DateUtils.copyDateNotNull.
     */
    public PayrollCalculationInfoImpl(@NotNull BigDecimal paymentPerHour, @NotNull BigDecimal steadySalary,
                                      @Nullable DepartmentEntity salaryDepartment, @NotNull User employee,
                                      @Nullable Role role, RoleScheduleType scheduleType,
                                      @NotNull Date dateFrom, @NotNull Date dateTo) {
        this.paymentPerHour = paymentPerHour;
        this.steadySalary = steadySalary;
        this.salaryDepartment = salaryDepartment;
        this.employee = employee;
        this.scheduleType = scheduleType;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.role = role;
    }

    /**
     * Извлекает информацию для расчета зарплаты из стратегии расчета, имеющей в том числе доп.спецификацию
     * (вторые стратегии).
     * <p/>
     *
     * @param paymentStrategy Стратегия выплат, из которой извлекаются данные.
     * @return Список, содержащий все необходимые данные для расчета зарплаты.
     * Сначала по {@code paymentStrategy.role} значения, потом по элементам спецификации.
     */
    public static List<PayrollCalculationInfo> extractFrom(@NotNull final PaymentStrategy paymentStrategy) {

        // The strategy's own fields describe its role, so they become the first element of the
        // result.
        PayrollCalculationInfoImpl mainRolePayrollCalculationInfo = new PayrollCalculationInfoImpl(
                paymentStrategy.getPaymentPerHour(),
                paymentStrategy.getSteadySalary(),
                paymentStrategy.getSalaryDepartment(),
                paymentStrategy.getEmployee(),
                paymentStrategy.getRole(),
                paymentStrategy.getScheduleType(),
                paymentStrategy.getDateFrom(),
                paymentStrategy.getDateTo()
        );

        // For items, only rate, salary, role and schedule type come from the item; department,
        // employee and both dates are taken from the parent strategy, so every info in the list
        // shares one range and one department.
        return Stream.concat(Stream.of(mainRolePayrollCalculationInfo),
                paymentStrategy.getSpecification().getItems().stream().map(item -> new PayrollCalculationInfoImpl(
                        item.getPaymentPerHour(),
                        item.getSteadySalary(),
                        paymentStrategy.getSalaryDepartment(),
                        paymentStrategy.getEmployee(),
                        item.getRole(),
                        item.getScheduleType(),
                        paymentStrategy.getDateFrom(),
                        paymentStrategy.getDateTo()
                )))
                .collect(Collectors.toList());
    }

    @NotNull
    public static List<PaymentStrategy> buildPaymentStrategies(@NotNull Collection<PayrollCalculationInfo> payrollCalculationInfos) {
        // Returns a fresh mutable list rather than an empty shared constant.
        if (payrollCalculationInfos.isEmpty()) {
            return new ArrayList<>(0);
        }

        // Сшиваем воедино даты из инфо-объектовочек:
        final TreeSet<Date> datesSet = new TreeSet<>();
        // The TreeSet sorts the boundary dates and drops duplicates, so infos sharing a start or
        // end contribute one cut point.
        datesSet.addAll(payrollCalculationInfos.stream().map(PayrollCalculationInfo::getDateFrom).collect(Collectors.toList()));
        datesSet.addAll(payrollCalculationInfos.stream().map(PayrollCalculationInfo::getDateTo).collect(Collectors.toList()));

        // Example: info A from Jan 1 to Feb 1 and info B from Jan 15 to Mar 1 give dates Jan 1,
        // Jan 15, Feb 1, Mar 1 and so three intervals.
        List<Date> dates = Lists.newArrayList(datesSet);

        List<PaymentStrategy> paymentStrategies = new ArrayList<>();

        // Consecutive pairs form the intervals; if all infos share one date there is a single date
        // and no interval, and the result is empty.
        for (int i = 0; i < dates.size() - 1; i++) {
            // Every info boundary is a cut point, so no info starts or ends strictly inside an
            // interval and the infos found at its start stay active up to its end.
            final Date dateFrom = dates.get(i), dateTo = dates.get(i + 1);

            // Выбираем инфо-объекты, действующие на начало интервала:
            final List<PayrollCalculationInfo> infosOnInterval = payrollCalculationInfos.stream().filter(info ->
                    DateUtils.isAfterOrEqual(dateFrom, info.getDateFrom()) && dateFrom.before(info.getDateTo())
            ).collect(Collectors.toList());

            // Passing null makes buildPaymentStrategy look up the main role for the first active
            // info's employee and start date. An interval that no info covers gives an empty list,
            // and it is skipped.
            if (infosOnInterval.isEmpty()) {
                continue;
            }
            paymentStrategies.add(buildPaymentStrategy(
                    infosOnInterval,
                    dateFrom,
                    dateTo,
                    null
            ));
        }

        // Neighbouring intervals often yield identical strategies, such as Jan 1 to Jan 15 and Feb
        // 1 to Mar 1 differing only in dates from their neighbours, and merge joins those.
        paymentStrategies = merge(paymentStrategies);
        return paymentStrategies;
    }

    /**
     * Sorts by start then end date and collapses each run of consecutive strategies for which
     * PaymentStrategy.areEqualExceptDates holds into its first member; the dates themselves are
     * not compared, only the ordering is used.
     */
    public static List<PaymentStrategy> merge(List<PaymentStrategy> strategiesToMerge) {
        if (strategiesToMerge.isEmpty()) {
            // The empty input is returned as the same list instance, before the employee check,
            // which would otherwise count zero employees and throw.
            return strategiesToMerge;
        }

        // Every strategy must belong to one and the same employee.
        if (strategiesToMerge.stream().map(PaymentStrategy::getEmployee).distinct().count() != 1) {
            throw RestoException.format("Expected one and only one employee in all the payment strategies.");
        }

        List<PaymentStrategy> result = new ArrayList<>();
        strategiesToMerge = strategiesToMerge.stream().sorted((ps1, ps2) -> {
            int comparisonResult = ps1.getDateFrom().compareTo(ps2.getDateFrom());
            if (comparisonResult == 0) {
                comparisonResult = ps1.getDateTo().compareTo(ps2.getDateTo());
            }
            return comparisonResult;
        }).collect(Collectors.toList());

        // The inner loop advances the shared index i, so after a run ends the outer i++ lands on
        // the first strategy outside it. Example: A, B, C sorted, with A and B equal except dates
        // and C different, gives A stretched to B's end, then C.
        for (int i = 0; i < strategiesToMerge.size(); i++) {
            PaymentStrategy currentStrategy = strategiesToMerge.get(i);
            result.add(currentStrategy);

            for (; i < strategiesToMerge.size() - 1; i++) {
                PaymentStrategy nextStrategy = strategiesToMerge.get(i + 1);
                if (!PaymentStrategy.areEqualExceptDates(currentStrategy, nextStrategy)) {
                    break;
                }

                // Extends the first strategy of the run in place, so the objects in the input list
                // are changed as well as returned.
                currentStrategy.setDateTo(nextStrategy.getDateTo());
            }
        }

        return result;
    }

    @NotNull
    public static PaymentStrategy buildPaymentStrategy(@NotNull List<PayrollCalculationInfo> payrollCalculationInfos,
                                                       Date dateFrom, Date dateTo, @Nullable Role effectiveMainRole) {
        // Empty input has no first info to take the employee and lookup date from.
        if (payrollCalculationInfos.isEmpty()) {
            throw RestoException.format("The source payroll calculation infos' collection cannot be empty!");
        }

        // Выясняем отделение-источник и проверяем, чтобы во всех инфо-объектиках оно было одно и то же:
        Set<DepartmentEntity> salaryDepartments = payrollCalculationInfos.stream()
                .map(PayrollCalculationInfo::getSalaryDepartment)
                .collect(Collectors.toSet());

        // Collectors.toSet keeps one null, so infos that all lack a department pass this check
        // with a null department.
        if (salaryDepartments.size() != 1) {
            throw RestoException.format(
                    "In order to build a payment strategy from several payroll calculation infos, all of them must have the same salary department. " +
                            "On the contrary, the departments provided were: %s", salaryDepartments
            );
        }
        DepartmentEntity salaryDepartment = salaryDepartments.iterator().next();

        // The first info alone supplies the employee and the date for the main-role lookup; the
        // others are not checked for the same employee here.
        PayrollCalculationInfo firstCalcInfo = payrollCalculationInfos.get(0);

        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);

        // A passed main role is used as is; otherwise PaymentTable is asked for the employee's
        // main role at the first info's start date.
        Role mainRole = effectiveMainRole == null ? paymentTable.getEffectiveMainRole(firstCalcInfo.getEmployee(), firstCalcInfo.getDateFrom())
                : effectiveMainRole;

        // At most one info may carry the main role; none is allowed, and then the strategy gets
        // zero rate and salary.
        List<PayrollCalculationInfo> mainRoleCalcInfos = payrollCalculationInfos.stream()
                .filter(pci -> Objects.equals(pci.getRole(), mainRole))
                .collect(Collectors.toList());

        PayrollCalculationInfo mainRoleCalcInfo = null;
        if (mainRoleCalcInfos.size() > 1) {
            throw RestoException.format("Found more than one payroll calculation info for the main role %s.", mainRole);
        } else if (!mainRoleCalcInfos.isEmpty()) {
            mainRoleCalcInfo = mainRoleCalcInfos.get(0);
        }

        // Without a main-role info, the schedule type is taken from the main role itself.
        PaymentStrategy paymentStrategy = new PaymentStrategy(
                firstCalcInfo.getEmployee(),
                dateFrom, dateTo,
                mainRoleCalcInfo == null ? BigDecimal.ZERO : mainRoleCalcInfo.getPaymentPerHour(),
                mainRoleCalcInfo == null ? mainRole.getScheduleType() : mainRoleCalcInfo.getScheduleType());

        paymentStrategy.setSalaryDepartment(salaryDepartment);
        paymentStrategy.setSteadySalary(mainRoleCalcInfo == null ? BigDecimal.ZERO : mainRoleCalcInfo.getSteadySalary());

        // The main role is recorded in the specification even when no info carried it.
        paymentStrategy.getSpecification().setMainRole(mainRole);

        // Each remaining info becomes its own specification item, so two infos with the same
        // non-main role produce two items.
        for (PayrollCalculationInfo calcInfo : payrollCalculationInfos) {
            Role role = calcInfo.getRole();

            // Основная роль уже учтена в самой стратегии, в спецификацию идут только остальные роли.
            if (Objects.equals(role, mainRole)) {
                continue;
            }

            PaymentStrategySpecificationItem item = new PaymentStrategySpecificationItem(role, calcInfo.getScheduleType(),
                    calcInfo.getPaymentPerHour(), calcInfo.getSteadySalary());

            paymentStrategy.getSpecification().getItems().add(item);
        }

        return paymentStrategy;
    }

    @Override
    public BigDecimal getPaymentPerHour() {
        return paymentPerHour;
    }

    @Override
    public BigDecimal getSteadySalary() {
        return steadySalary;
    }

    @Override
    public DepartmentEntity getSalaryDepartment() {
        return salaryDepartment;
    }

    @Override
    public void setSalaryDepartment(@Nullable DepartmentEntity salaryDepartment) {
        this.salaryDepartment = salaryDepartment;
    }

    @Override
    public User getEmployee() {
        return employee;
    }

    @Override
    @Nullable
    public Role getRole() {
        return role;
    }

    @Override
    public void setRole(Role role) {
        this.role = role;
    }

    @Override
    public RoleScheduleType getScheduleType() {
        return scheduleType;
    }

    @Override
    public void setScheduleType(RoleScheduleType scheduleType) {
        this.scheduleType = scheduleType;
    }

    @Override
    public Date getDateFrom() {
        return dateFrom;
    }

    @Override
    public void setDateFrom(Date dateFrom) {
        this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
    }

    @Override
    public Date getDateTo() {
        return dateTo;
    }

    @Override
    public void setDateTo(Date dateTo) {
        this.dateTo = DateUtils.copyDateNotNull(dateTo);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        PayrollCalculationInfoImpl that = (PayrollCalculationInfoImpl) o;

        // All eight fields take part, and hashCode uses DecimalUtils.hashCode for the same two
        // decimals so that equal infos hash alike.
        return DecimalUtils.areEqual(paymentPerHour, that.paymentPerHour) &&
                DecimalUtils.areEqual(steadySalary, that.steadySalary) &&
                Objects.equals(salaryDepartment, that.salaryDepartment) &&
                Objects.equals(employee, that.employee) &&
                Objects.equals(role, that.role) &&
                scheduleType == that.scheduleType &&
                Objects.equals(dateFrom, that.dateFrom) &&
                Objects.equals(dateTo, that.dateTo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(DecimalUtils.hashCode(paymentPerHour),
                DecimalUtils.hashCode(steadySalary),
                salaryDepartment,
                employee,
                role,
                scheduleType,
                dateFrom,
                dateTo);
    }
}
