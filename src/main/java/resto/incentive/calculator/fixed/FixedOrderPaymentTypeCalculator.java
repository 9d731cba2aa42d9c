/*
 * Computes a fixed-program incentive from order payments, and only for programs that filter by
 * payment type. doCalculation filters the employee's orders and reads the per-session, per-order
 * payment amounts from the settings adapter. For FIXED it hands the orders to the inherited
 * calculateCommon; for PERCENT it works out a base amount per order. That base is either the
 * order's whole allowed amount or the part of it that falls on dishes of a matching type.
 * calculateSumTotal adds the per-order bases, optionally dividing each among participants, and
 * makePayment turns the total into a payment.
 */
package resto.incentive.calculator.fixed;

import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.IncentivePayment;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.db.Guid;
import resto.front.User;
import resto.incentive.CalculationType;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveParticipationFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.SearchType;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.payment.PaymentTypeSettingsAdapter;
import resto.utils.Aggregators;
import resto.utils.DecimalUtils;

@SuppressWarnings("ConstantConditions")
public class FixedOrderPaymentTypeCalculator extends FixedPaymentCalculator<OrderPaymentEvent, PaymentTypeSettingsAdapter<OrderPaymentEvent>> {

    /**
     * Ranks dishes whose type matches the program ahead of the rest. Boolean.compare puts false
     * before true, and the factor of -1 reverses that.
     */
    private final Comparator<ItemSaleEvent> dishPriorityComparator = createDishPriorityComparator();

    public FixedOrderPaymentTypeCalculator(IncentiveProgram program, PaymentTypeSettingsAdapter<OrderPaymentEvent> settings) {
        super(program, settings);
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {
        if (!program.isFilteringByPaymentTypes()) {
            throw RestoException.format("Payment types are not specified");
        }
        final Collection<OrderPaymentEvent> orders = IncentiveHelper.filterItems(context, settings.getItemsFromContext(context), settings.getFilters(), program, employee);
        Map<Guid, Map<Guid, BigDecimal>> sessionOrderPaymentMap = settings.getSessionOrderPaymentMap(context);
        // Runs before the switch, so both the FIXED and the PERCENT branch work with the orders as
        // they are after the helper has checked them against the payment map.
        IncentiveHelper.filterOrdersWithPaymentTypes(sessionOrderPaymentMap, orders.iterator());
        final CalculationType calculationType = program.getCalculationType();
        // Any calculation type other than FIXED or PERCENT ends in a RestoException naming that
        // type.
        switch (calculationType) {
            case FIXED:
                return calculateCommon(orders, context, employee, settings.getValueFunction());
            case PERCENT:
                return calculatePercentPaymentType(context, employee, orders, sessionOrderPaymentMap);
            default:
                throw RestoException.format("Unknown calculation type: %s", calculationType.name());
        }
    }

    /**
     * Builds one base amount per order, in the order in which orders is iterated, so that
     * calculateSumTotal can walk both collections side by side.
     */
    @Nullable
    private IncentivePayment calculatePercentPaymentType(
            CalculationContext context,
            User employee,
            Collection<OrderPaymentEvent> orders,
            Map<Guid, Map<Guid, BigDecimal>> transactionMap) {

        SearchType searchType = program.getSearchInfo().getSearchType();
        List<BigDecimal> orderSums = new ArrayList<>(orders.size());

        for (OrderPaymentEvent order : orders) {
            // The allowed sum is looked up first by session id and then by order id, so every
            // remaining order needs an entry in transactionMap.
            BigDecimal sumAllowed = transactionMap.get(order.getSessionId()).get(order.getOrderId());
            if (searchType == SearchType.ALL_MENU) {
                orderSums.add(sumAllowed);
            } else {
                List<ItemSaleEvent> dishes = new ArrayList<>(context.getOrderDishes(order));
                // Dishes are sorted by the sum comparator, then with matched types first, then by
                // id, so dishes that tie on sum and type always come out in the same order.
                Collections.sort(dishes, IncentiveHelper.DISH_REVERSE_SUM_COMPARATOR.compound(dishPriorityComparator).compound(IncentiveHelper.DISH_ID_COMPARATOR));
                BigDecimal dishSumTotal = BigDecimal.ZERO;
                // Consumes the order's allowed amount dish by dish. Each matched dish contributes
                // the smaller of its discounted sum and what is left, and every dish, matched or
                // not, uses up its full sum. With 100 allowed and dishes of 60 (matched), 30
                // (unmatched) and 50 (matched) in that order, the total goes 60, then stays 60
                // with 10 left, then reaches 70 as the remaining amount drops to -40 and the loop
                // stops.
                for (Iterator<ItemSaleEvent> dishIterator = dishes.iterator(); dishIterator.hasNext() && sumAllowed.signum() > 0; ) {
                    ItemSaleEvent dish = dishIterator.next();
                    BigDecimal dishSum = ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM.apply(dish);
                    if (IncentiveHelper.dishTypeMatched(program, dish)) {
                        dishSumTotal = dishSumTotal.add(Ordering.natural().min(dishSum, sumAllowed));
                    }
                    sumAllowed = sumAllowed.subtract(dishSum);
                }
                orderSums.add(dishSumTotal);
            }
        }
        BigDecimal sumTotal = calculateSumTotal(context, orders, orderSums);
        return makePayment(context, employee, sumTotal, CalculationType.PERCENT);
    }

    private Comparator<ItemSaleEvent> createDishPriorityComparator() {
        return (dishOne, dishTwo) -> -1 * Boolean.compare(IncentiveHelper.dishTypeMatched(program, dishOne), IncentiveHelper.dishTypeMatched(program, dishTwo));
    }

    /**
     * Pairs each order with its base from orderSums by advancing two iterators together, so
     * orderSums must hold exactly one entry per order, in the same order. Under bonus distribution
     * each base is divided by the number of participants at that order's time in the session's
     * department; otherwise the bases are simply added.
     */
    private BigDecimal calculateSumTotal(CalculationContext context, Collection<OrderPaymentEvent> orders, List<BigDecimal> orderSums) {
        BigDecimal sumTotal = BigDecimal.ZERO;
        if (IncentiveHelper.isBonusDistributionApplicable(program)) {
            Iterator<OrderPaymentEvent> iterator = orders.iterator();
            Iterator<BigDecimal> orderSumIterator = orderSums.iterator();
            try (IncentiveParticipationFilter participationFilter = new IncentiveParticipationFilter(program)) {
                while (iterator.hasNext()) {
                    final OrderPaymentEvent order = iterator.next();
                    final BigDecimal orderSum = orderSumIterator.next();
                    final Set<User> participants = participationFilter.getParticipants(settings.getTimeFunction().apply(order), context.getSingleSession().getDepartment());
                    final BigDecimal distributedSum = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(orderSum, BigDecimal.valueOf(participants.size()));
                    sumTotal = sumTotal.add(distributedSum);
                }
            }
        } else {
            sumTotal = Aggregators.SUM_BIG_DECIMAL.aggregate(orderSums);
        }
        return sumTotal;
    }


}
