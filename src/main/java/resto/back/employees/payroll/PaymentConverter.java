package resto.back.employees.payroll;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.PaymentStrategy;
import resto.back.employees.SalarySettings;
import resto.back.employees.dao.SalarySettingsDao;
import resto.core.RestoServiceLocator;
import resto.utils.DecimalUtils;

/**
 * Converts between an hourly rate and a monthly salary using the configured working hours per
 * month; only the STEADY_SALARY schedule type triggers a conversion.
 */
public class PaymentConverter {

    /**
     * Преобразует ставку сотрудника в зарплату исходя из графика работы. Если преобразование не требуется,
     * возвращает исходную запрашиваемую ставку. Если зарплата уже задана, возвращает её.
     *
     * @param paymentStrategy Объект, содержащий запрашиваемую ставку и зарплату.
     * @param scheduleType    График работы.
     */
    public static BigDecimal convertSalaryFromPaymentPerHour(@NotNull PaymentStrategy paymentStrategy,
                                                             @Nullable RoleScheduleType scheduleType) {
        if (!isNeedConversion(scheduleType)) {
            return paymentStrategy.getPaymentPerHour();
        }

        // A non-zero steady salary takes precedence over the hourly rate; a null or zero salary
        // falls through to rate times hours.
        if (!DecimalUtils.isNullOrZero(paymentStrategy.getSteadySalary())) {
            return paymentStrategy.getSteadySalary();
        }

        return convertSalaryFromPaymentPerHour(paymentStrategy.getPaymentPerHour());
    }

    /**
     * Преобразует ставку сотрудника в месячную зарплату.
     */
    @NotNull
    public static BigDecimal convertSalaryFromPaymentPerHour(@NotNull BigDecimal paymentPerHour) {
        BigDecimal workingHoursPerMonth = getWorkingHoursPerMonth();
        // The product is not rounded; e.g. a rate of 150.50 with 168 hours gives 25284.00.
        return paymentPerHour.multiply(workingHoursPerMonth);
    }

    /**
     * @param payment      Ставка, которую нужно преобразовать.
     * @param scheduleType График работы, по которому должно осущесталвяться преобразование.
     * @return Если преоразование не нужно, возвращает исходную ставку. Если нужно, возвращает ставку,
     * посчитанную на основе зарплаты.
     */
    public static BigDecimal convertPaymentPerHourFromSalary(@NotNull BigDecimal payment,
                                                             @Nullable RoleScheduleType scheduleType) {
        if (!isNeedConversion(scheduleType)) {
            return payment;
        }

        return convertPaymentPerHourFromSalary(payment);
    }

    /**
     * Преобразует месячную зарплату (steadySalary) в ставку (paymentPerHour).
     *
     * @param salary Зарплата за месяц.
     */
    @NotNull
    public static BigDecimal convertPaymentPerHourFromSalary(@NotNull BigDecimal salary) {
        BigDecimal workingHoursPerMonth = getWorkingHoursPerMonth();
        // Compared with compareTo because BigDecimal equals would treat 0 and 0.00 as different
        // values.
        if (workingHoursPerMonth.compareTo(BigDecimal.ZERO) == 0) {
            throw new IllegalArgumentException("Working hours per day should not be 0");
        }
        // округление до сотых в большую сторону
        return salary.divide(workingHoursPerMonth, 2, RoundingMode.UP);
    }

    /**
     * @return true, если нужно преобразовывать ставку в зарплату или зарплату в ставку.
     */
    private static boolean isNeedConversion(@Nullable RoleScheduleType scheduleType) {
        if (scheduleType == null) {
            return false;
        }

        return scheduleType == RoleScheduleType.STEADY_SALARY;
    }

    /**
     * @return среднее число рабочих часов в месяц, которое предполагается в преобразованиях ставки в зарплату и в обратную сторону.
     */
    private static BigDecimal getWorkingHoursPerMonth() {
        SalarySettingsDao salarySettingsDao = RestoServiceLocator.get(SalarySettingsDao.class);
        SalarySettings settings = salarySettingsDao.getOrCreateSingleton();
        // Reads the settings singleton on every call, so a change to the hours setting affects the
        // very next conversion.
        return new BigDecimal(settings.getWorkingHoursPerMonth());
    }
}
