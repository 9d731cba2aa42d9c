package resto.back.employees.payroll;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.EmployeesService;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentStrategyItemsToSave;
import resto.back.employees.PaymentStrategySpecificationItem;
import resto.back.employees.PaymentTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

/**
 * Rebuilds each employee's payment strategies from the first day of the month of dateFrom,
 * combining specification items with existing ones and dropping excluded roles.
 */
public class PaymentStrategyGroupApplier {

    @NotNull
    private Set<User> employees;

    @NotNull
    private Date dateFrom;

    @NotNull
    private Set<Role> excludedRoles;

    /**
     * Таблица ставок сотрудников.
     */
    @NotNull
    private final PaymentTable paymentTable;

    /**
     * Первый день месяца, в который попадает дата начала применения ставок и зарплат.
     */
    @NotNull
    private final Date firstDayOfMonth;

    /**
     * Дата, начиная с которой оклады <code>STEADY_SALARY</code> исключаемых ролей больше не сохраняются:
     * <code>dateFrom</code>, если это первый день месяца, иначе первый день следующего месяца.
     */
    @NotNull
    private final Date firstDayOfMonthToExcludeSteadyPaymentsSince;

    /**
     * Текущая дата.
     */
    @NotNull
    private final Date today;

    @NotNull
    private final List<PaymentStrategyItemsToSave> strategyItemsToSave;

    /**
     *
     * @param employees            См. поле <code>employees</code>.
     * @param dateFrom             См. поле <code>dateFrom</code>.
     * @param strategyItemsToSave  Список с информацией для формирования пар {@code сотрудник - список его ставок/зарплат}.
     * @param excludedRoles        См. поле <code>excludedRoles</code>
     */
    public PaymentStrategyGroupApplier(@NotNull Set<User> employees,
                                       @NotNull Date dateFrom,
                                       @NotNull List<PaymentStrategyItemsToSave> strategyItemsToSave,
                                       @NotNull Set<Role> excludedRoles) {
        this.employees = employees;
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.excludedRoles = excludedRoles;
        paymentTable = RestoServiceLocator.get(PaymentTable.class);
        firstDayOfMonth = DateUtils.toStartOfTheMonth(dateFrom);
        // For example, dateFrom on the 15th gives the 1st of the next month, so excluded roles
        // keep their steady salary for the rest of the current month.
        firstDayOfMonthToExcludeSteadyPaymentsSince = dateFrom.equals(firstDayOfMonth)
                ? dateFrom
                : DateUtils.toFirstDayOfNextMonth(dateFrom);
        today = DateUtils.toStartOfTheDay(new Date());
        this.strategyItemsToSave = strategyItemsToSave;
    }

    /**
     * Формирует полный список ставок и зарплат для каждого члена множества {@code employees},
     * начиная с первого дня месяца даты {@code dateFrom}.
     * Время разбивается на интервалы по датам существующих и новых элементов ставок/зарплат;
     * на каждом интервале элементы из спецификации дополняются существующими элементами с другими ролями
     * (кроме исключаемых ролей), после чего соседние интервалы объединяются
     * с помощью {@code PayrollCalculationInfoImpl.merge(...)}.
     * Полученные ставки сохраняются, если они есть.
     */
    public void doApply() {
        // Nothing to apply and nothing to remove, so no storage access is needed.
        if (strategyItemsToSave.isEmpty() && excludedRoles.isEmpty()) {
            return;
        }

        List<PaymentStrategy> paymentStrategiesToSave = new ArrayList<>();

        // Считываем все ставки, действующие начиная с первого дня месяца.
        Map<User, List<PaymentStrategy>> paymentStrategiesByEmployees = paymentTable
                .getAllByIntersectionList(employees, firstDayOfMonth, DateUtils.MAX_DATE)
                .stream()
                .collect(Collectors.groupingBy(PaymentStrategy::getEmployee));

        // Подготавливаем список измененных ставок/окладов работников
        Map<User, List<PayrollCalculationInfo>> preparedItemsByEmployees =
                preparePaymentItemsToSave(dateFrom, strategyItemsToSave, paymentStrategiesByEmployees);

        for (User employee : employees) {
            // Either map may lack an employee; the nulls are replaced by empty lists in the called
            // method.
            paymentStrategiesToSave.addAll(getPaymentStrategiesToSave(employee,
                    preparedItemsByEmployees.get(employee),
                    paymentStrategiesByEmployees.get(employee)));
        }

        // Если есть хотя бы одна ставка для сохранения – сохраняем
        if (!paymentStrategiesToSave.isEmpty()) {
            EmployeesService.setPaymentStrategies(paymentStrategiesToSave);
        }
    }

    private List<PaymentStrategy> getPaymentStrategiesToSave(@NotNull User employee,
                                                             @Nullable List<PayrollCalculationInfo> itemsToApply,
                                                             @Nullable List<PaymentStrategy> paymentStrategies) {
        itemsToApply = (itemsToApply == null) ? Collections.emptyList() : itemsToApply;
        if (itemsToApply.isEmpty() && excludedRoles.isEmpty()) {
            return Collections.emptyList();
        }

        paymentStrategies = (paymentStrategies == null) ? Collections.emptyList() : paymentStrategies;

        // --- создаем сплошную разбивку времени на интервалы -----------------------------------------------------
        TreeSet<Date> datesSet = new TreeSet<>();

        // An existing start before dateFrom is left out so that the earlier part of that strategy
        // and the part from dateFrom on fall into one interval and are not split.
        for (PaymentStrategy ps : paymentStrategies) {
            if (DateUtils.isAfterOrEqual(ps.getDateFrom(), dateFrom)) {
                datesSet.add(ps.getDateFrom());
            }
            datesSet.add(ps.getDateTo());
        }

        for (PayrollCalculationInfo pci : itemsToApply) {
            datesSet.add(pci.getDateFrom());
            datesSet.add(pci.getDateTo());
        }

        // Today is a boundary because intervals starting on or after it take the employee's
        // current main role instead of the stored role.
        datesSet.add(today);
        datesSet.add(dateFrom);
        datesSet.add(firstDayOfMonthToExcludeSteadyPaymentsSince);
        // MAX_DATE closes the last interval, so the set always holds at least two dates and the
        // loop runs at least once.
        datesSet.add(DateUtils.MAX_DATE);

        List<Date> dates = new ArrayList<>(datesSet);

        List<PaymentStrategy> employeePaymentStrategiesToSave = new ArrayList<>();
        // Consecutive pairs of sorted dates form adjacent, non-overlapping intervals that cover
        // the whole range.
        for (int i = 0; i < dates.size() - 1; i++) {
            Date intervalFrom = dates.get(i);
            Date intervalTo = dates.get(i + 1);
            DateInterval interval = new DateInterval(intervalFrom, intervalTo);

            List<PaymentStrategy> paymentStrategiesOnInterval = paymentStrategies.stream()
                    .filter(paymentStrategy ->
                            paymentStrategy.getDateInterval().isIntersects(intervalFrom, intervalTo))
                    .collect(Collectors.toList());

            // Existing strategies of one employee must not overlap; two on the same interval abort
            // the whole application with an exception.
            if (paymentStrategiesOnInterval.size() > 1) {
                throw RestoException.format(
                    "Not more than one payment strategy was expected on interval %s, however %d found: %s.",
                    interval, paymentStrategiesOnInterval.size(), paymentStrategiesOnInterval);
            }

            PaymentStrategy existingPaymentStrategy = null;
            if (!paymentStrategiesOnInterval.isEmpty()) {
                existingPaymentStrategy = paymentStrategiesOnInterval.get(0);
            }

            Role mainRoleOnInterval = (DateUtils.isAfterOrEqual(intervalFrom, today) || existingPaymentStrategy == null)
                    ? employee.getMainRole()
                    : existingPaymentStrategy.getRole();

            List<PayrollCalculationInfo> existingItemsOnInterval = (existingPaymentStrategy == null)
                    ? Collections.emptyList()
                    : PayrollCalculationInfoImpl.extractFrom(existingPaymentStrategy);

            // Exclusion applies only from dateFrom on; intervals before it keep all existing
            // roles.
            if (!excludedRoles.isEmpty() && DateUtils.isAfterOrEqual(intervalFrom, dateFrom)) {
                // Начиная с dateFrom удаляем исключаемые роли.
                // Оклады STEADY_SALARY исключаемых ролей сохраняются до firstDayOfMonthToExcludeSteadyPaymentsSince !!!
                existingItemsOnInterval = existingItemsOnInterval
                        .stream()
                        .filter(existing -> {
                            Role role = existing.getRole();
                            if (!excludedRoles.contains(role)) return true;

                            // A steady salary of an excluded role survives only on intervals
                            // ending no later than the month boundary date.
                            return (existing.getScheduleType() == RoleScheduleType.STEADY_SALARY)
                                    && DateUtils.isBeforeOrEqual(intervalTo, firstDayOfMonthToExcludeSteadyPaymentsSince);
                        })
                        .collect(Collectors.toList());
            }

            List<PayrollCalculationInfo> resultItemsOnInterval = itemsToApply
                    .stream()
                    .filter(info -> interval.isIntersects(info.getDateFrom(), info.getDateTo()))
                    .collect(Collectors.toList());

            // Проверяем существующие итемы
            for (PayrollCalculationInfo existingItem : existingItemsOnInterval) {
                Role existingItemRole = existingItem.getRole();

                // A specification item with the same role replaces the existing item on this
                // interval.
                List<PayrollCalculationInfo> itemsWithSameRole = resultItemsOnInterval
                        .stream()
                        .filter(item -> Objects.equals(existingItemRole, item.getRole()))
                        .collect(Collectors.toList());

                if (itemsWithSameRole.size() > 1) {
                    throw RestoException.format(
                            "Not more than one wage item was expected of having role %s, however %d such wages found: %s.",
                            existingItem.getRole(), itemsWithSameRole.size(), itemsWithSameRole);
                }

                if (!itemsWithSameRole.isEmpty()) {
                    // Такая роль уже задана в спецификации, поэтому сразу берем следующий существующий элемент.
                    continue;
                }

                // Если на интервале есть элементы из спецификации
                if (!resultItemsOnInterval.isEmpty()) {
                    // Проверяем подразделение существующего элемента и если оно отличается от подразделения в спецификации,
                    // то применяем подразделение из спецификации
                    DepartmentEntity salaryDepartment = resultItemsOnInterval.get(0).getSalaryDepartment();
                    // The department of the first specification item on the interval is used for
                    // every existing item carried over.
                    if (!Objects.equals(existingItem.getSalaryDepartment(), salaryDepartment)) {
                        existingItem = new PayrollCalculationInfoImpl(existingItem.getPaymentPerHour(), existingItem.getSteadySalary(),
                                salaryDepartment, existingItem.getEmployee(), existingItem.getRole(), existingItem.getScheduleType(),
                                existingItem.getDateFrom(), existingItem.getDateTo());
                    }
                }

                if (existingItem.getScheduleType() != RoleScheduleType.STEADY_SALARY) {
                    resultItemsOnInterval.add(existingItem);
                    continue;
                }

                // Если существующая роль имеет тип окладной ставки и хоть одна роль в спецификации имеет зарплату,
                // то переносим зарплату из спецификации в существующую роль
                Optional<PayrollCalculationInfo> optionalSteadySalaryItem = resultItemsOnInterval
                        .stream()
                        .filter(item -> item.getScheduleType() == RoleScheduleType.STEADY_SALARY)
                        .findFirst();

                // The existing steady-salary role keeps its role but takes the amounts and
                // department of the first steady-salary specification item.
                if (optionalSteadySalaryItem.isPresent()) {
                    PayrollCalculationInfo steadySalaryItem = optionalSteadySalaryItem.get();

                    resultItemsOnInterval.add(new PayrollCalculationInfoImpl(steadySalaryItem.getPaymentPerHour(),
                            steadySalaryItem.getSteadySalary(), steadySalaryItem.getSalaryDepartment(),
                            steadySalaryItem.getEmployee(), existingItem.getRole(), RoleScheduleType.STEADY_SALARY,
                            intervalFrom, intervalTo));
                } else {
                    resultItemsOnInterval.add(existingItem);
                }

            }

            PaymentStrategy paymentStrategyToSave;

            if (resultItemsOnInterval.isEmpty()) {
                // With no items left, a zero-rate strategy is still written, when a role is known,
                // so that the interval is explicitly covered.
                if (mainRoleOnInterval == null && employee.getMainRole() == null) {
                    continue;
                }
                RoleScheduleType scheduleType = (mainRoleOnInterval == null)
                        ? employee.getMainRole().getScheduleType()
                        : mainRoleOnInterval.getScheduleType();
                paymentStrategyToSave = new PaymentStrategy(employee,
                        intervalFrom, intervalTo, BigDecimal.ZERO, scheduleType);
                if (mainRoleOnInterval != null) {
                    paymentStrategyToSave.setRole(mainRoleOnInterval);
                }
            } else {
                paymentStrategyToSave = PayrollCalculationInfoImpl.buildPaymentStrategy(
                        resultItemsOnInterval, intervalFrom, intervalTo, mainRoleOnInterval);
            }
            employeePaymentStrategiesToSave.add(paymentStrategyToSave);
        }

        // Adjacent intervals with equal content are merged so that splitting at the boundaries
        // does not leave extra records.
        return PayrollCalculationInfoImpl.merge(employeePaymentStrategiesToSave);
    }

    /**
     * Конвертирует список PaymentStrategyItemsToSave в список PayrollCalculationInfo для дальнейшего формирования ставок/зарплат
     * Параметр paymentStrategiesByEmployees служит для получения ставок/окладов в случае, когда пользователю привязан пустой список
     */
    private static Map<User, List<PayrollCalculationInfo>> preparePaymentItemsToSave(
            @NotNull Date dateFrom,
            @NotNull List<PaymentStrategyItemsToSave> strategyItemsToSave,
            @NotNull Map<User, List<PaymentStrategy>> paymentStrategiesByEmployees) {
        // Builds items per employee; every item runs to MAX_DATE or keeps its existing end date.
        List<PayrollCalculationInfo> result = new ArrayList<>();

        Date firstDayOfMonth = DateUtils.toStartOfTheMonth(dateFrom);

        for (PaymentStrategyItemsToSave itemsWrapper : strategyItemsToSave) {
            List<PaymentStrategySpecificationItem> specificationItems = itemsWrapper.getSpecificationItemsUnmodifiable();

            // Список ставок/окладов пустой, данные берем из существующих PaymentStrategy
            if (specificationItems.isEmpty()) {
                User employee = itemsWrapper.getEmployee();
                List<PaymentStrategy> paymentStrategies = paymentStrategiesByEmployees.get(employee);

                // Without existing strategies and without a main role, the employee gets no items
                // at all.
                if (paymentStrategies == null || paymentStrategies.isEmpty()) {
                    // Ставок нет: добавляем нулевую ставку по основной роли сотрудника
                    Role mainRole = employee.getMainRole();

                    if (mainRole != null) {
                        RoleScheduleType scheduleType = mainRole.getScheduleType();
                        // A steady salary always starts on the first of the month; other schedule
                        // types start on dateFrom.
                        Date effectiveDateFrom = scheduleType == RoleScheduleType.STEADY_SALARY
                                ? firstDayOfMonth
                                : dateFrom;

                        PayrollCalculationInfoImpl pci = new PayrollCalculationInfoImpl(
                                BigDecimal.ZERO, BigDecimal.ZERO,
                                itemsWrapper.getSalaryDepartment(), employee, mainRole,
                                scheduleType, effectiveDateFrom, DateUtils.MAX_DATE);
                        result.add(pci);
                    }
                } else {
                    List<PayrollCalculationInfo> payrollCalculationInfos
                            = paymentStrategies
                                .stream()
                                .filter(ps -> ps.getDateTo().after(firstDayOfMonth))
                                .flatMap(ps -> PayrollCalculationInfoImpl.extractFrom(ps).stream())
                                .collect(Collectors.toList());

                    // Если хотя бы одна ставка/зарплата, начавшаяся не позже dateFrom, имеет тип STEADY_SALARY,
                    // то все ставки/зарплаты пользователя начинаются с первого дня месяца
                    List<PayrollCalculationInfo> payrollCalculationInfosThatStartBeforeDateFrom =
                            payrollCalculationInfos
                                    .stream()
                                    .filter(info -> DateUtils.isBeforeOrEqual(info.getDateFrom(), dateFrom))
                                    .collect(Collectors.toList());

                    // If any item starting on or before dateFrom is STEADY_SALARY, every item of
                    // this employee is moved back to the first of the month.
                    Date effectiveDateFrom = payrollCalculationInfosThatStartBeforeDateFrom
                                    .stream()
                                    .anyMatch(info -> info.getScheduleType() == RoleScheduleType.STEADY_SALARY)
                        ? firstDayOfMonth
                        : dateFrom;

                    // Удаляем все информации о ставках/окладам, которые заканчиваются не позже effectiveDateFrom
                    payrollCalculationInfos =
                            payrollCalculationInfos
                                    .stream()
                                    .filter(info -> info.getDateTo().after(effectiveDateFrom))
                                    .collect(Collectors.toList());

                    // This changes the extracted items in place; they are clipped to
                    // effectiveDateFrom and given the specification's department.
                    payrollCalculationInfos.forEach(info -> {
                        // Дата старта ставок/зарплат не может быть раньше effectiveDateFrom
                        info.setDateFrom(info.getDateFrom().before(effectiveDateFrom)
                                ? effectiveDateFrom
                                : info.getDateFrom());

                        // Задаем подразделение из спецификации
                        info.setSalaryDepartment(itemsWrapper.getSalaryDepartment());
                    });

                    result.addAll(payrollCalculationInfos);
                }
            } else {
                // Для всех ставок/окладов, указанных в спецификации дата начала и окончания одна общая для всех и
                // полностью покрывает единый промежуток времени
                for (PaymentStrategySpecificationItem item : specificationItems) {
                    PayrollCalculationInfoImpl pci = new PayrollCalculationInfoImpl(
                            item.getPaymentPerHour(), item.getSteadySalary(),
                            itemsWrapper.getSalaryDepartment(), itemsWrapper.getEmployee(),
                            item.getRole(), item.getScheduleType(),
                            dateFrom, DateUtils.MAX_DATE);

                    // Для всех STEADY_SALARY должностей берем дату старта как начало месяца с даты старта группового применения ставок/зарплат
                    if (pci.getScheduleType() == RoleScheduleType.STEADY_SALARY) {
                        // A steady salary counts for the whole month, so its start is moved back
                        // to the first of the month even when dateFrom falls later.
                        pci.setDateFrom(firstDayOfMonth);
                    }

                    result.add(pci);
                }
            }
        }

        // An employee listed in several wrappers gets all their items in one list, which can cause
        // the duplicate-role exception later.
        return result
                .stream()
                .collect(Collectors.groupingBy(PayrollCalculationInfo::getEmployee));
    }
}
