/*
 * Adds a cost function and a second filter list, for revenue, to the time-and-value settings. Both
 * are fixed at construction and returned as given. Subclasses decide which context items are used,
 * and the payment-type settings copy all five parts through these getters.
 */
package resto.incentive.settings.revenue;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import resto.back.sales.IncentiveBase;
import resto.incentive.IncentiveItemFilter;
import resto.incentive.ItemFunction;
import resto.incentive.settings.TimeAndValueSettings;

/**
 * Настройки программы мотивации для дата с известными объемом и временем исполнения работ (вроде и блюд и заказ-нарядов)
 *
 * @param <T> Тип обрабатываемых данных
 */
public abstract class RevenueLevelSettings<T extends IncentiveBase> extends TimeAndValueSettings<T> {
    private final ItemFunction<T, BigDecimal> costFunction;
    /**
     * Returned as stored rather than wrapped like the main filters, so every caller shares this
     * same list.
     */
    private final List<IncentiveItemFilter<T>> revenueItemFilters;

    protected RevenueLevelSettings(List<IncentiveItemFilter<T>> incentiveItemFilters,
                                   ItemFunction<T, BigDecimal> valueFunction,
                                   Function<T, Date> timeFunction,
                                   ItemFunction<T, BigDecimal> costFunction,
                                   List<IncentiveItemFilter<T>> revenueItemFilters) {
        super(incentiveItemFilters, valueFunction, timeFunction);
        this.costFunction = costFunction;
        this.revenueItemFilters = revenueItemFilters;
    }

    public ItemFunction<T, BigDecimal> getCostFunction() {
        return costFunction;
    }

    public List<IncentiveItemFilter<T>> getRevenueItemFilters() {
        return revenueItemFilters;
    }
}
