/*
 * Computes an employee's incentive payment from order revenue for programs that filter by payment
 * type. doCalculation calls prepareData first, then passes the surviving orders with a cost
 * function and a value function to the inherited calculateCommon. prepareData filters the
 * context's orders with the settings' filters and then narrows them using the per-session,
 * per-order payment sum map. It chooses the two functions by the program's calculation type. FIXED
 * uses fixed order sums for cost and order quantity for value. PERCENT uses the allowed revenue
 * per order for both.
 */
package resto.incentive.calculator.revenue.payment;

import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import resto.RestoException;
import resto.back.employees.IncentivePayment;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.db.Guid;
import resto.front.User;
import resto.incentive.CalculationType;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.ItemFunction;
import resto.incentive.SearchType;
import resto.incentive.calculator.revenue.RevenueCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.payment.OrderRevenuePaymentTypeSettings;

public class OrderRevenuePaymentTypeCalculator
        extends RevenueCalculator<OrderPaymentEvent, OrderRevenuePaymentTypeSettings> {

    public OrderRevenuePaymentTypeCalculator(IncentiveProgram program, OrderRevenuePaymentTypeSettings settings) {
        super(program, settings);
    }

    /**
     * Carries the filtered orders and the two per-order functions from prepareData to
     * doCalculation; nothing else reads it.
     */
    private static class PreparedData {
        ItemFunction<OrderPaymentEvent, BigDecimal> costFunction;
        ItemFunction<OrderPaymentEvent, BigDecimal> valueFunction;
        Collection<OrderPaymentEvent> orders;

        private PreparedData(
                final ItemFunction<OrderPaymentEvent, BigDecimal> costFunction,
                final ItemFunction<OrderPaymentEvent, BigDecimal> valueFunction,
                final Collection<OrderPaymentEvent> orders) {
            this.costFunction = costFunction;
            this.valueFunction = valueFunction;
            this.orders = orders;
        }
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {
        PreparedData preparedData = prepareData(context, employee);

        return calculateCommon(context, employee, preparedData.orders,
                preparedData.costFunction, preparedData.valueFunction);
    }

    private PreparedData prepareData(CalculationContext context, User user) {
        // Only programs that filter by payment type can use this calculator; any other program
        // fails here with a RestoException before any order is read.
        if (!program.isFilteringByPaymentTypes()) {
            throw RestoException.format("Payment types are not specified");
        }

        Collection<OrderPaymentEvent> orders = IncentiveHelper.filterItems(
                context,
                settings.getItemsFromContext(context),
                settings.getFilters(),
                program, user);

        // Outer key is the session id and inner key the order id. The same map feeds the filtering
        // below and either sum computation, so it is fetched once.
        Map<Guid, Map<Guid, BigDecimal>> sessionOrderPaymentSumMap = settings.getSessionOrderPaymentSumMap(context);
        // Takes an iterator over the filtered collection and its result is not used, so it works
        // directly on the orders that the later steps receive.
        IncentiveHelper.filterOrdersWithPaymentTypes(sessionOrderPaymentSumMap, orders.iterator());

        ItemFunction<OrderPaymentEvent, BigDecimal> costFunction, valueFunction;
        CalculationType calculationType = program.getCalculationType();

        switch (calculationType) {
            case FIXED:
                Map<OrderPaymentEvent, BigDecimal> orderSumMap = IncentiveHelper.createOrderSumMapFixed(sessionOrderPaymentSumMap, orders);
                costFunction = IncentiveHelper.createGetFromMapFunction(orderSumMap);
                // FIXED: cost is the fixed sum looked up per order, while value counts order
                // quantity instead of money.
                valueFunction = IncentiveHelper.createQuantityFunction(OrderPaymentEvent.class);
                break;
            case PERCENT:
                orderSumMap = createOrderSumMapPercent(context, orders, sessionOrderPaymentSumMap);
                costFunction = IncentiveHelper.createGetFromMapFunction(orderSumMap);
                // PERCENT: value and cost are one function, the revenue allowed for each order.
                valueFunction = costFunction;
                break;
            // Any calculation type other than FIXED and PERCENT stops the calculation.
            default:
                throw RestoException.format("Unknown calculation type: %s", calculationType.name());

        }

        return new PreparedData(costFunction, valueFunction, orders);
    }

    /**
     * Maps each order to the revenue that may earn a percentage. For ALL_MENU this is the whole
     * payment sum of the order. Otherwise the payment sum is spent on the order's dishes, largest
     * discounted sum first, and only dishes matching the program's dish type count. Example:
     * allowed 100, with dishes 60 (matching), 30 (not matching) and 20 (matching). The total
     * becomes 60, then 70 once the allowance is down to 10; the loop ends at -10.
     */
    private Map<OrderPaymentEvent, BigDecimal> createOrderSumMapPercent(CalculationContext context,
            Collection<OrderPaymentEvent> orders,
            Map<Guid, Map<Guid, BigDecimal>> transactionMap) {
        SearchType searchType = program.getSearchInfo().getSearchType();

        Map<OrderPaymentEvent, BigDecimal> orderSums = new HashMap<>(orders.size());
        for (OrderPaymentEvent order : orders) {
            // Each order must have an entry under its session id and order id in the payment sum
            // map; a missing session entry fails with NullPointerException.
            BigDecimal sumAllowed = transactionMap.get(order.getSessionId()).get(order.getOrderId());
            if (searchType == SearchType.ALL_MENU) {
                orderSums.put(order, sumAllowed);
            } else {
                List<ItemSaleEvent> dishes = new ArrayList<ItemSaleEvent>(context.getOrderDishes(order));
                // Sorts by discounted dish sum, descending, so the biggest dishes use up the
                // allowance first; the sort is stable, so tied dishes keep their original order.
                Collections.sort(dishes, Ordering.natural().onResultOf(ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM).reverse());

                BigDecimal dishSumTotal = BigDecimal.ZERO;
                // The loop stops as soon as the allowance reaches zero or below, so later, smaller
                // dishes add nothing.
                for (final Iterator<ItemSaleEvent> dishIterator = dishes.iterator();
                     dishIterator.hasNext() && sumAllowed.signum() > 0; ) {
                    ItemSaleEvent dish = dishIterator.next();
                    BigDecimal dishSum = ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM.apply(dish);

                    boolean itemMatches = IncentiveHelper.dishTypeMatched(program, dish);

                    if (itemMatches) {
                        // A matching dish adds at most what is left of the allowance, so the order
                        // total never exceeds its payment sum.
                        dishSumTotal = dishSumTotal.add(Ordering.natural().min(dishSum, sumAllowed));
                    }
                    // The allowance shrinks by every dish, matching or not, so non-matching dishes
                    // still consume payment before smaller matching ones.
                    sumAllowed = sumAllowed.subtract(dishSum);
                }
                orderSums.put(order, dishSumTotal);
            }
        }

        return orderSums;
    }

}
