/*
 * Computes a pay-once incentive from order revenue for programs that filter by payment type.
 * doCalculation runs prepareData and passes one cost function and the filtered orders to the
 * inherited four-argument doCalculation. prepareData filters the context's orders with the
 * settings' filters, narrows them using the per-session, per-order payment sum map, and builds the
 * cost function by calculation type. FIXED reads fixed order sums. PERCENT reads revenue limited
 * by payment sum and dish type.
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
import resto.incentive.calculator.revenue.RevenuePayOnceCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.payment.OrderRevenuePaymentTypeSettings;

public class OrderRevenuePaymentTypePayOnceCalculator
        extends RevenuePayOnceCalculator<OrderPaymentEvent, OrderRevenuePaymentTypeSettings> {

    public OrderRevenuePaymentTypePayOnceCalculator(IncentiveProgram program, OrderRevenuePaymentTypeSettings settings) {
        super(program, settings);
    }

    /**
     * Holds only a cost function and the orders, because the pay-once base calculation takes no
     * separate value function.
     */
    private static class PreparedData {
        ItemFunction<OrderPaymentEvent, BigDecimal> costFunction;
        Collection<OrderPaymentEvent> orders;

        private PreparedData(
                ItemFunction<OrderPaymentEvent, BigDecimal> costFunction,
                Collection<OrderPaymentEvent> orders) {
            this.costFunction = costFunction;
            this.orders = orders;
        }
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {
        PreparedData preparedData = prepareData(context, employee);

        // Calls the inherited overload, not this method again, because the argument list differs.
        return doCalculation(context, employee, preparedData.costFunction, preparedData.orders);
    }

    private PreparedData prepareData(CalculationContext context, User user) {
        // Programs that do not filter by payment type are rejected with a RestoException before
        // any filtering.
        if (!program.isFilteringByPaymentTypes()) {
            throw RestoException.format("Payment types are not specified");
        }
        Collection<OrderPaymentEvent> orders = IncentiveHelper.filterItems(
                context, settings.getItemsFromContext(context), settings.getFilters(), program, user);

        ItemFunction<OrderPaymentEvent, BigDecimal> costFunction;
        Map<Guid, Map<Guid, BigDecimal>> sessionOrderPaymentSumMap = settings.getSessionOrderPaymentSumMap(context);
        // The helper gets an iterator over the filtered orders and its result is unused, so it
        // acts directly on the collection used below.
        IncentiveHelper.filterOrdersWithPaymentTypes(sessionOrderPaymentSumMap, orders.iterator());

        CalculationType calculationType = program.getCalculationType();
        switch (calculationType) {
            case FIXED:
                // FIXED: the cost of each order is its fixed sum taken from the payment sum map.
                Map<OrderPaymentEvent, BigDecimal> orderSumMap = IncentiveHelper.createOrderSumMapFixed(sessionOrderPaymentSumMap, orders);
                costFunction = IncentiveHelper.createGetFromMapFunction(orderSumMap);
                break;
            case PERCENT:
                // PERCENT: the cost is the payment-limited, dish-type-filtered revenue per order.
                orderSumMap = createOrderSumMapPercent(context, orders, sessionOrderPaymentSumMap);
                costFunction = IncentiveHelper.createGetFromMapFunction(orderSumMap);
                break;
            default:
                // Any calculation type other than FIXED and PERCENT ends the calculation with an
                // error.
                throw RestoException.format("Unknown calculation type: %s", calculationType.name());

        }

        return new PreparedData(costFunction, orders);
    }

    /**
     * Gives each order the revenue that counts. ALL_MENU takes the order's full payment sum.
     * Otherwise dishes are visited from largest to smallest discounted sum while the payment sum
     * lasts, and only dishes matching the program's dish type contribute. Example: payment 50,
     * dishes 40 (matching) and 30 (matching). This gives 40, then min(30, 10) = 10, for a total of
     * 50.
     */
    private Map<OrderPaymentEvent, BigDecimal> createOrderSumMapPercent(CalculationContext context,
            Collection<OrderPaymentEvent> orders,
            Map<Guid, Map<Guid, BigDecimal>> transactionMap) {
        SearchType searchType = program.getSearchInfo().getSearchType();

        Map<OrderPaymentEvent, BigDecimal> orderSums = new HashMap<>(orders.size());
        for (OrderPaymentEvent order : orders) {
            // Requires a session entry and an order entry in the map for every order; without the
            // session entry this line throws NullPointerException.
            BigDecimal sumAllowed = transactionMap.get(order.getSessionId()).get(order.getOrderId());
            if (searchType == SearchType.ALL_MENU) {
                orderSums.put(order, sumAllowed);
            } else {
                List<ItemSaleEvent> dishes = new ArrayList<>(context.getOrderDishes(order));
                // Descending order by discounted sum, so the allowance is spent on the biggest
                // dishes first.
                Collections.sort(dishes, Ordering.natural().onResultOf(ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM).reverse());

                BigDecimal dishSumTotal = BigDecimal.ZERO;
                for (final Iterator<ItemSaleEvent> dishIterator = dishes.iterator();
                     dishIterator.hasNext() && sumAllowed.signum() > 0; ) {
                    ItemSaleEvent dish = dishIterator.next();
                    BigDecimal dishSum = ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM.apply(dish);

                    boolean itemMatches = IncentiveHelper.dishTypeMatched(program, dish);

                    if (itemMatches) {
                        dishSumTotal = dishSumTotal.add(Ordering.natural().min(dishSum, sumAllowed));
                    }
                    // Every visited dish reduces the allowance, including non-matching ones, so
                    // the allowance can end below zero; the loop condition then stops further
                    // dishes.
                    sumAllowed = sumAllowed.subtract(dishSum);
                }
                orderSums.put(order, dishSumTotal);
            }
        }

        return orderSums;
    }


}
