/*
 * Revenue-level settings for order payment events: the items are the orders in the calculation
 * context. The cost function and revenue filters are kept by RevenueLevelSettings alongside the
 * usual filters, value function and time function.
 */
package resto.incentive.settings.revenue;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import resto.back.sales.OrderPaymentEvent;
import resto.incentive.IncentiveItemFilter;
import resto.incentive.ItemFunction;
import resto.incentive.context.CalculationContext;

/**
 * Настройки программы мотивации
 */
public class OrderRevenueSettings extends RevenueLevelSettings<OrderPaymentEvent> {

    public OrderRevenueSettings(List<IncentiveItemFilter<OrderPaymentEvent>> incentiveItemFilters,
                                ItemFunction<OrderPaymentEvent, BigDecimal> valueFunction,
                                Function<OrderPaymentEvent, Date> timeFunction,
                                ItemFunction<OrderPaymentEvent, BigDecimal> costFunction,
                                List<IncentiveItemFilter<OrderPaymentEvent>> revenueItemFilters) {
        super(incentiveItemFilters, valueFunction, timeFunction, costFunction, revenueItemFilters);
    }


    @Override
    public Collection<OrderPaymentEvent> getItemsFromContext(CalculationContext context) {
        // Returns the context's order collection directly. No filtering is done here, neither by
        // the main filters nor by the revenue filters.
        return context.getOrders();
    }
}
