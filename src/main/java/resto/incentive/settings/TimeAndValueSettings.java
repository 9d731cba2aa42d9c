package resto.incentive.settings;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import resto.back.sales.IncentiveBase;
import resto.incentive.IncentiveItemFilter;
import resto.incentive.ItemFunction;

/**
 * Настройки программы мотивации для дата с известными объемом и временем исполнения работ (вроде и блюд и заказ-нарядов)
 *
 * @param <T> Тип обрабатываемых данных
 */
public abstract class TimeAndValueSettings<T extends IncentiveBase> extends SpecificItemTypeSettings<T> {
    /**
     * Both functions are stored as given; nothing here checks them for null.
     */
    private final ItemFunction<T, BigDecimal> valueFunction;
    private final Function<T, Date> timeFunction;

    /**
     * Filters pass through to the base class; value and time functions are exposed through getters
     * for the bonus calculation.
     */
    protected TimeAndValueSettings(List<IncentiveItemFilter<T>> incentiveItemFilters,
                                   ItemFunction<T, BigDecimal> valueFunction,
                                   Function<T, Date> timeFunction) {
        super(incentiveItemFilters);
        this.valueFunction = valueFunction;
        this.timeFunction = timeFunction;
    }

    /**
     * Функция для получения значений которые будут суммированы и помещены в контекст участия
     */
    public ItemFunction<T, BigDecimal> getValueFunction() {
        return valueFunction;
    }

    /**
     * Функция для получения времени события для расчета бонуса сотрудника
     */
    public Function<T, Date> getTimeFunction() {
        return timeFunction;
    }
}
