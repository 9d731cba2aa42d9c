/*
 * Payment-type revenue settings over dish sale events: the items are the context's dishes, and the
 * inherited initContext adds the payment transaction map. An instance is built either from the
 * five parts directly, through the protected constructor, or by copying them from existing
 * revenue-level settings.
 */
package resto.incentive.settings.payment;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import resto.back.sales.ItemSaleEvent;
import resto.incentive.IncentiveItemFilter;
import resto.incentive.ItemFunction;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.revenue.RevenueLevelSettings;

/**
 * настройки для распределения блюд по типам оплат
 */
public class DishRevenuePaymentTypeSettings extends AbstractRevenuePaymentTypeSettings<ItemSaleEvent> {
    protected DishRevenuePaymentTypeSettings(List<IncentiveItemFilter<ItemSaleEvent>> incentiveItemFilters,
                                             ItemFunction<ItemSaleEvent, BigDecimal> valueFunction,
                                             Function<ItemSaleEvent, Date> timeFunction,
                                             ItemFunction<ItemSaleEvent, BigDecimal> costFunction,
                                             List<IncentiveItemFilter<ItemSaleEvent>> revenueItemFilters) {
        super(incentiveItemFilters, valueFunction, timeFunction, costFunction, revenueItemFilters);
    }

    /**
     * Copies the filters, the value, time and cost functions and the revenue filters from the
     * given settings. The new object then calculates over the same parts but also loads payment
     * transactions. The given object's own initContext is not called.
     */
    public DishRevenuePaymentTypeSettings(RevenueLevelSettings<ItemSaleEvent> settings) {
        super(settings.getFilters(), settings.getValueFunction(), settings.getTimeFunction(), settings.getCostFunction(),
                settings.getRevenueItemFilters());
    }

    @Override
    public Collection<ItemSaleEvent> getItemsFromContext(CalculationContext context) {
        return context.getDishes();
    }
}
