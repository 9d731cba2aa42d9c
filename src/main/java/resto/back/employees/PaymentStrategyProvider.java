package resto.back.employees;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.front.User;

/**
 * Интерфейс для поставщика стратегии платы для сотрудника.
 */
public interface PaymentStrategyProvider {
    /**
     * Возвращает стратегию платы для сотрудника. Если для данного сотрудника
     * нет стратегии на указанную дату, то возвращает {@code null}.
     *
     * @param employee Сотрудник, для которого нужно получить стратегию платы.
     * @param date Дата, на которую нужно получить стратегию.
     * @return Стратегия платы для сотрудника.
     */
    @Nullable PaymentStrategy getPaymentStrategy(User employee, Date date);
}
