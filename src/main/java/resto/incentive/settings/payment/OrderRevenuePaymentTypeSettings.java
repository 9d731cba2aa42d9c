/*
 * Payment-type revenue settings over order payment events: the items are the context's orders, and
 * the inherited initContext adds the payment transaction map. An instance is built either from the
 * five parts directly, through the protected constructor, or by copying them from existing
 * revenue-level settings.
 */
package resto.incentive.settings.payment;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import resto.back.sales.OrderPaymentEvent;
import resto.incentive.IncentiveItemFilter;
import resto.incentive.ItemFunction;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.revenue.RevenueLevelSettings;

/**
 * Настройки для распределения заказов по типам оплат
 */
public class OrderRevenuePaymentTypeSettings extends AbstractRevenuePaymentTypeSettings<OrderPaymentEvent> {
    protected OrderRevenuePaymentTypeSettings(List<IncentiveItemFilter<OrderPaymentEvent>> incentiveItemFilters,
                                              ItemFunction<OrderPaymentEvent, BigDecimal> valueFunction,
                                              Function<OrderPaymentEvent, Date> timeFunction,
                                              ItemFunction<OrderPaymentEvent, BigDecimal> costFunction,
                                              List<IncentiveItemFilter<OrderPaymentEvent>> revenueItemFilters) {
        super(incentiveItemFilters, valueFunction, timeFunction, costFunction, revenueItemFilters);
    }

    /**
     * Takes all five parts from the given settings through their getters. The copy therefore
     * shares their functions and filter lists, while its own initContext additionally loads
     * payment transactions. The given object's initContext is never invoked.
     */
    public OrderRevenuePaymentTypeSettings(RevenueLevelSettings<OrderPaymentEvent> settings) {
        super(settings.getFilters(), settings.getValueFunction(), settings.getTimeFunction(), settings.getCostFunction(),
                settings.getRevenueItemFilters());
    }

    @Override
    public Collection<OrderPaymentEvent> getItemsFromContext(CalculationContext context) {
        return context.getOrders();
    }
}
