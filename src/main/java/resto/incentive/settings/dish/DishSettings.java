/*
 * Supplies motivation settings for dish sale events. The calculation context provides the dishes
 * as the items. The filters, value function and time function given at construction are kept by
 * the base classes and read back through their getters.
 */
package resto.incentive.settings.dish;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import resto.back.sales.ItemSaleEvent;
import resto.incentive.IncentiveItemFilter;
import resto.incentive.ItemFunction;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.TimeAndValueSettings;

/**
 * Настройки программы мотивации
 */
public class DishSettings extends TimeAndValueSettings<ItemSaleEvent> {

    public DishSettings(List<IncentiveItemFilter<ItemSaleEvent>> incentiveItemFilters,
                        ItemFunction<ItemSaleEvent, BigDecimal> valueFunction,
                        Function<ItemSaleEvent, Date> timeFunction) {
        super(incentiveItemFilters, valueFunction, timeFunction);
    }

    @Override
    public Collection<ItemSaleEvent> getItemsFromContext(CalculationContext context) {
        // Returns the context's dish collection as it is. Neither the filters nor the value
        // function are applied here.
        return context.getDishes();
    }
}
