/*
 * Keeps employees' PaymentStrategy records as a time table keyed by employee and turns worked time
 * into money. For a schedule item it takes attendance-weighted minutes, then pays either an hourly
 * rate times minutes over sixty or a fixed tariff. The hourly rate comes from a positive
 * schedule-type tariff, or else from the strategy in force on the item's start date, matched by
 * role. Inserting a strategy first goes through the superclass, then checks that the month-aligned
 * span it touches has at most one distinct steady salary. isRecomputeNeeded tells the superclass
 * which changes to a stored strategy matter.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.back.employees.payroll.PayrollCalculationInfoImpl;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDaoFactory;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

public class PaymentTable extends TimeTable<User, PaymentStrategy> implements PaymentStrategyProvider {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Binds the table to PaymentStrategy items keyed through PaymentStrategy.EMPLOYEE.
     */
    public PaymentTable(TimeTableItemDaoFactory itemDaoFactory) {
        super(PaymentStrategy.class, PaymentStrategy.EMPLOYEE, itemDaoFactory);
    }

    @Override
    protected boolean isRecomputeNeeded(@Nullable PaymentStrategy newItem, @Nullable PaymentStrategy oldItem) {
        // The same reference, including both being null, needs no recompute, while exactly one
        // null means a strategy appeared or disappeared.
        if(newItem == oldItem) {
            return false;
        } else if(newItem == null || oldItem == null) {
            return true;
        }

        // Both strategies need a specification here, since getItems is called on each, and item
        // lists are compared through PaymentStrategySpecificationItem.equals.
        return
            (!DecimalUtils.areEqual(newItem.getPaymentPerHour(), oldItem.getPaymentPerHour())) ||
            (newItem.getScheduleType() != oldItem.getScheduleType()) ||
            (!Objects.equals(newItem.getRole(), oldItem.getRole())) ||
            (!Objects.equals(newItem.getSalaryDepartment(), oldItem.getSalaryDepartment())) ||
            (!Objects.equals(
                    newItem.getSpecification().getItems(),
                    oldItem.getSpecification().getItems()));
    }

    /**
     * Рассчитывает сумму выплат по количеству отработанных минут
     * и часовой ставке.
     * @param payrollCalculationInfo объект, из которого берется
     * часовая ставка для расчета.
     * @param  workedMinutes количество отработанных минут.
     * @return сумму выплат.
     */
    public BigDecimal calcPaymentSumFor(PayrollCalculationInfo payrollCalculationInfo, long workedMinutes){
        // Example: 90 minutes with a rate of 200 per hour gives 200 × 90 / 60 = 300.
        BigDecimal paymentPerHour = payrollCalculationInfo.getPaymentPerHour();
        return calcPaymentSum(new BigDecimal(workedMinutes), paymentPerHour);
    }

    /**
     * Returns the pay for one schedule item, taking minutes from the given attendance entries or,
     * when the list is null, from the item's default attendance type.
     */
    public BigDecimal evaluatePaymentFor(@NotNull EmployeeScheduleItem scheduleItem, @Nullable List<EmployeeAttendanceEntry> attendanceEntriesPayFor) {
        if(LOG.isTraceEnabled()) {
            LOG.trace(String.format("evaluating payment for: %s", scheduleItem));
        }

        ScheduleType scheduleType = scheduleItem.getScheduleType();
        BigDecimal minutesWorked;
        int attendanceNumber = 0;
        if(attendanceEntriesPayFor != null) {
            minutesWorked = scheduleItem.getWorkedMinutesWithKoeff(attendanceEntriesPayFor);
            // The attendance count is only used in the trace message below.
            attendanceNumber = attendanceEntriesPayFor.size();
        } else {
            minutesWorked = scheduleItem.getWorkedMinutesWithKoeffFromDefaultAttendanceType();
        }
        
        // An item with no schedule type is paid by the hour.
        if(scheduleType == null || scheduleType.getTariffType() == ScheduleTariffType.PER_HOUR) {
            if(LOG.isTraceEnabled()) {
                LOG.trace(String.format("calculated %s paid minutes by schedule item with %s and for %s attendances", minutesWorked,
                        scheduleItem.getDateInterval(), attendanceNumber));
            }

            // The rate is looked up for the item's start date, even if the item runs past it.
            BigDecimal paymentPerHour = getPaymentPerHourFor(scheduleItem.getDateFrom(), scheduleItem);
            return calcPaymentSum(minutesWorked, paymentPerHour);

        } else if(scheduleType.getTariffType() == ScheduleTariffType.FIXED) {
            // A fixed tariff is paid whole as soon as any weighted minutes exist, so 1 minute and
            // 600 minutes earn the same amount, while zero minutes earn nothing.
            if(DecimalUtils.isZero(minutesWorked)) {
                return BigDecimal.ZERO;
            }
            BigDecimal tariff = scheduleType.getTariff();
            // A fixed-tariff schedule type without a tariff makes Validate.notNull throw here.
            Validate.notNull(tariff);

            return tariff;

        } else {
            // Any other tariff type fails instead of paying a default amount.
            throw RestoException.format("Unknown tariff type: %s", scheduleType.getTariffType());
        }
    }

    /**
     * Рассчитывает сумму выплат по затраченному времени и значению часовой ставки выплат
     * @param paidMinutes затраченное время (минуты)
     * @param paymentPerHour часовая ставка выплат
     * @return сумма к выплате
     */
    public static BigDecimal calcPaymentSum(@NotNull BigDecimal paidMinutes, @NotNull BigDecimal paymentPerHour){
        // Multiplies first and then divides once by 60 through MATH_MONEY_STRATEGY, which governs
        // the rounding. Example: 45 minutes at 120 per hour gives 5400 / 60 = 90.
        BigDecimal result = DecimalUtils.MATH_MONEY_STRATEGY.divide(
                paymentPerHour.multiply(paidMinutes),
                new BigDecimal(TimeUnit.HOURS.toMinutes(1)));

        if(LOG.isTraceEnabled()) {
            LOG.trace(String.format("calculated resulting sum %s from %s paid minutes and paymentPerHour=%s", result, paidMinutes, paymentPerHour));
        }

        return result;
    }

    /**
     * A schedule-type tariff wins only when it is present and positive, so a zero tariff falls
     * through to the employee's strategy.
     */
    private BigDecimal getPaymentPerHourFor(Date date, EmployeeScheduleItem scheduleItem) {
        BigDecimal paymentPerHour;

        ScheduleType scheduleType = scheduleItem.getScheduleType();
        if(scheduleType != null && DecimalUtils.isNotNullAndPositive(scheduleType.getTariff())) {
            paymentPerHour = scheduleType.getTariff();
            if(LOG.isTraceEnabled()) {
                LOG.trace(String.format("will use paymentPerHour %s from %s", paymentPerHour, scheduleType));
            }
        } else {
            paymentPerHour = getPaymentPerHourFor(scheduleItem.getEmployee(), scheduleItem.getRole(), date);
        }

        return paymentPerHour;
    }

    @Override
    public void insertItemOver(PaymentStrategy itemToInsert) {
        // The check runs after the superclass insert, so getAllByIntersection already sees the new
        // strategy among the stored ones.
        super.insertItemOver(itemToInsert);

        checkSteadySalariesAfterInsert(itemToInsert);
    }

    /**
     * Throws when the months touched by the inserted strategy hold more than one distinct steady
     * salary. Example: a strategy from 10 March to 20 April is checked from 1 March up to 1 May.
     */
    private void checkSteadySalariesAfterInsert(PaymentStrategy paymentStrategy) {
        User employee = paymentStrategy.getEmployee();
        Date dateFrom = paymentStrategy.getDateFrom();
        Date dateTo = paymentStrategy.getDateTo();

        // A strategy that starts on the first of a month and ends at MAX_DATE or on another month
        // start covers whole months only.
        if(DateUtils.isStartOfTheMonth(dateFrom) && (dateTo.equals(DateUtils.MAX_DATE) || DateUtils.isStartOfTheMonth(dateTo))) {
            // инсертится то, что проверять точно не нужно
            return;
        }

        // проверим, есть ли тут хотя бы один тип оплаты STEADY_SALARY
        if(paymentStrategy.getScheduleType() != RoleScheduleType.STEADY_SALARY && (paymentStrategy.getSpecification() == null ||
                paymentStrategy.getSpecification().getItems().stream().allMatch(item -> item.getScheduleType() != RoleScheduleType.STEADY_SALARY))) {
            // Strategies with no steady-salary part at all, either themselves or in their
            // specification, cannot add a second steady salary.
            return;
        }

        // проверим, что на интервале не больше одной различной фиксированной ставки

        // если концовка интервала не в конце месяца то для удобства расширим концовку до начала следующего месяца
        Date checkedDateTo = DateUtils.isStartOfTheMonth(dateTo) ? dateTo : DateUtils.toFirstDayOfNextMonth(dateTo);

        // соберем различные фиксированные ставки на интервале
        Set<BigDecimal> steadySalariesOnInterval = getAllByIntersection(employee, DateUtils.toStartOfTheMonth(dateFrom), checkedDateTo)
                .stream()
                .map(PayrollCalculationInfoImpl::extractFrom)
                .flatMap(List::stream)
                .filter(pci -> pci.getScheduleType() == RoleScheduleType.STEADY_SALARY)
                .map(PayrollCalculationInfo::getPaymentPerHour)
                .map(salary -> salary == null ? null : salary.stripTrailingZeros())
                .collect(Collectors.toSet());

        // Steady salary amounts are read through getPaymentPerHour. Trailing zeros are stripped
        // first, so the same amount at different scales counts as one value.
        if(steadySalariesOnInterval.size() > 1) {
            // The message shows the inserted strategy's own start date but the widened end date.
            throw RestoException.format("There is more than one steady salary on interval from %s to %s for employee %s: %s",
                    dateFrom,
                    checkedDateTo,
                    employee,
                    steadySalariesOnInterval);
        }
    }

    /**
     * Finds the strategy in force on the date. Without a role it uses the strategy's own rate, and
     * with a role it uses the first PayrollCalculationInfo extracted for that role. No strategy,
     * or no matching role, yields zero rather than an error.
     */
    private BigDecimal getPaymentPerHourFor(User employee, Role role, Date date) {
        if(LOG.isTraceEnabled()) {
            LOG.trace(String.format("getPaymentPerHourFor(%s, %s)", date, employee));
        }

        PaymentStrategy strategy = getByDate(employee, date);
        BigDecimal paymentPerHour = null;
        if(strategy != null) {
            if(role == null) {
                paymentPerHour = strategy.getPaymentPerHour();
            } else {
                List<PayrollCalculationInfo> payrollCalculationInfos = PayrollCalculationInfoImpl.extractFrom(strategy).stream()
                        .filter(pc -> Objects.equals(pc.getRole(), role))
                        .collect(Collectors.toList());
                // If several extracted entries share the role, only the first one counts.
                if(!payrollCalculationInfos.isEmpty()){
                    paymentPerHour = payrollCalculationInfos.get(0).getPaymentPerHour();
                }
            }

            if(LOG.isTraceEnabled() && paymentPerHour != null) {
                LOG.trace(String.format("will use paymentPerHour %s from %s", paymentPerHour, strategy));
            }
        }
        if(paymentPerHour == null) {
            paymentPerHour = BigDecimal.ZERO;
        }
        return paymentPerHour;
    }

    @Override
    @Nullable
    public PaymentStrategy getPaymentStrategy(User key, Date date) {
        return getByDate(key, date);
    }

    @Nullable
    public Role getEffectiveMainRole(@NotNull User employee, @NotNull Date date) {
        // Delegates to the static form with this table as the provider.
        return getEffectiveMainRole(this, employee, date);
    }

    @Nullable
    public static Role getEffectiveMainRole(@NotNull PaymentStrategyProvider paymentStrategyProvider, @NotNull User employee, @NotNull Date date) {
        // Returns null when no strategy is in force on the date.
        PaymentStrategy paymentStrategy = paymentStrategyProvider.getPaymentStrategy(employee, date);
        if(paymentStrategy == null) {
            return null;
        }

        // The strategy in force must have a specification, since getMainRole is called on it
        // without a check.
        return paymentStrategy.getSpecification().getMainRole();
    }

    @Nullable
    public Role getEffectiveOrDefaultMainRole(@NotNull User employee, @NotNull Date date) {
        return getEffectiveOrDefaultMainRole(this, employee, date);
    }

    /**
     * Возвращает имеющуюся роль сотрудника по ставке на прошлые дни, и роль по умолчанию на текущий и будущие дни.
     *
     * @param paymentStrategyProvider источник ставок сотрудника
     * @param employee сотрудник
     * @param date день для которого ищется роль
     * @return основная роль сотрудника
     */
    @Nullable
    public static Role getEffectiveOrDefaultMainRole(@NotNull PaymentStrategyProvider paymentStrategyProvider, @NotNull User employee, @NotNull Date date) {
        // Uses the system clock, cut to the start of the day. Example: for an employee with a main
        // role, today or any later date returns that role at once, while yesterday returns the
        // main role from the strategy and falls back to the employee's role only if that is null.
        Date today = DateUtils.toStartOfTheDay(new Date());
        if(employee.getMainRole() != null && DateUtils.isAfterOrEqual(date, today)) {
            return employee.getMainRole();
        }

        Role role = getEffectiveMainRole(paymentStrategyProvider, employee, date);
        if(role == null) {
            role = employee.getMainRole();
        }

        return role;
    }
}
