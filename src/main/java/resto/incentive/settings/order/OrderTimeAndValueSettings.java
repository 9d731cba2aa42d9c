/*
 * Supplies motivation settings for order payment events. The calculation context provides the
 * orders as the items. The filters, value getter and time getter given at construction are kept by
 * TimeAndValueSettings and are later read through its getters.
 */
package resto.incentive.settings.order;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import resto.back.sales.OrderPaymentEvent;
import resto.incentive.IncentiveItemFilter;
import resto.incentive.ItemFunction;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.TimeAndValueSettings;

/**
 * Настройки программы мотивации для заказов
 */
public class OrderTimeAndValueSettings extends TimeAndValueSettings<OrderPaymentEvent> {
    public OrderTimeAndValueSettings(
            List<IncentiveItemFilter<OrderPaymentEvent>> incentiveItemFilters,
            ItemFunction<OrderPaymentEvent, BigDecimal> valueGetter,
            Function<OrderPaymentEvent, Date> timeGetter) {
        // The getters are passed on under the base class's names, so getValueFunction and
        // getTimeFunction return them.
        super(incentiveItemFilters, valueGetter, timeGetter);
    }

    @Override
    public Collection<OrderPaymentEvent> getItemsFromContext(CalculationContext context) {
        return context.getOrders();
    }
}
