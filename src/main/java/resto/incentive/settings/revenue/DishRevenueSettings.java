/*
 * Revenue-level settings for dish sale events: the items are the dishes in the calculation
 * context. The cost function and revenue filters are kept by RevenueLevelSettings alongside the
 * usual filters, value function and time function.
 */
package resto.incentive.settings.revenue;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import resto.back.sales.ItemSaleEvent;
import resto.incentive.IncentiveItemFilter;
import resto.incentive.ItemFunction;
import resto.incentive.context.CalculationContext;

/**
 * Настройки программы мотивации
 */
public class DishRevenueSettings extends RevenueLevelSettings<ItemSaleEvent> {

    public DishRevenueSettings(List<IncentiveItemFilter<ItemSaleEvent>> incentiveItemFilters,
                               ItemFunction<ItemSaleEvent, BigDecimal> valueFunction,
                               Function<ItemSaleEvent, Date> timeFunction,
                               ItemFunction<ItemSaleEvent, BigDecimal> costFunction,
                               List<IncentiveItemFilter<ItemSaleEvent>> revenueItemFilters) {
        super(incentiveItemFilters, valueFunction, timeFunction, costFunction, revenueItemFilters);
    }


    @Override
    public Collection<ItemSaleEvent> getItemsFromContext(CalculationContext context) {
        // Returns the context's dish collection directly. No filtering is done here, neither by
        // the main filters nor by the revenue filters.
        return context.getDishes();
    }
}
