/*
 * Computes an employee's quantity-based incentive for a shift. Sales items are filtered for the
 * employee and grouped by the program's matching object. Each group with a configured
 * AmountPercent is paid for every whole multiple of its threshold quantity. Group items are sorted
 * by sale time and then dish id, so the earliest sales are the ones counted toward the target. The
 * payout is either a fixed sum per reached threshold or a percent of the covered sales value, and
 * either can be split among the participants present at each sale. When the program filters by
 * payment types, the item collection is replaced in place and sale values come from corrected
 * sums.
 */
package resto.incentive.calculator;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import resto.RestoException;
import resto.back.employees.IncentivePayment;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.db.Guid;
import resto.front.User;
import resto.incentive.AmountPercent;
import resto.incentive.CalculationType;
import resto.incentive.IncentiveParticipationFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.ItemFunction;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.payment.PaymentTypeSettingsAdapter;

import static resto.back.sales.ItemSaleEvent.FUNCTION_DISH_AMOUNT;
import static resto.incentive.CalculationType.FIXED;
import static resto.incentive.CalculationType.PERCENT;
import static resto.incentive.IncentiveHelper.DISH_ID_COMPARATOR;
import static resto.incentive.IncentiveHelper.filterAndCorrectDishSumCofeeHouse;
import static resto.incentive.IncentiveHelper.filterItems;
import static resto.incentive.IncentiveHelper.filterOrdersWithPaymentTypes;
import static resto.incentive.IncentiveHelper.findOrCreatePayment;
import static resto.incentive.IncentiveHelper.getMatchingObject;
import static resto.incentive.IncentiveHelper.getResultSum;
import static resto.incentive.IncentiveHelper.isBonusDistributionApplicable;
import static resto.utils.Aggregators.SUM_BIG_DECIMAL;
import static resto.utils.DecimalUtils.DEFAULT_DECIMAL_STRATEGY;
import static resto.utils.DecimalUtils.MATH_AMOUNT_STRATEGY;
import static resto.utils.DecimalUtils.MATH_MONEY_STRATEGY;

public class DishQuantityCalculator extends IncentiveCalculator {
    /**
     * Source of the items, filters, value and time functions and session payment map; every
     * calculation step and initContext read from it.
     */
    private final PaymentTypeSettingsAdapter<ItemSaleEvent> settings;

    public DishQuantityCalculator(IncentiveProgram program, PaymentTypeSettingsAdapter<ItemSaleEvent> settings) {
        super(program);
        this.settings = settings;
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {
        Collection<ItemSaleEvent> items = filterItems(
                context,
                settings.getItemsFromContext(context),
                settings.getFilters(),
                program,
                employee
        );

        // preprocessPaymentTypes also clears and refills items, so it has to run before the
        // grouping loop below reads them.
        ItemFunction<ItemSaleEvent, BigDecimal> valueFunction = program.isFilteringByPaymentTypes() ?
                preprocessPaymentTypes(context, items) : settings.getValueFunction();

        // ArrayListMultimap keeps duplicates and insertion order per key, and get returns a live
        // list that the sort below reorders in place.
        final ArrayListMultimap<Object, ItemSaleEvent> groupSales = ArrayListMultimap.create();
        for (ItemSaleEvent item : items) {
            final Object matchingEntity = getMatchingObject(program, item);
            groupSales.put(matchingEntity, item);
        }

        final Map<Object, AmountPercent> compensationMap = program.getQuantityCompensationMap();

        BigDecimal result = BigDecimal.ZERO;

        final boolean payOncePerShift = program.isQuantityPayOnce();

        for (Object saleGroup : groupSales.keySet()) {
            final AmountPercent amountValue = compensationMap.get(saleGroup);
            if (amountValue == null) {
                // не выбрано вознаграждение за эту группу
                continue;
            }

            final List<ItemSaleEvent> sortedGroupItems = groupSales.get(saleGroup);

            // Sorting by sale time with dish id as the tie-breaker fixes which sales fill the
            // target first, which matters once the target cuts an item partway.
            Collections.sort(sortedGroupItems, Ordering.natural()
                    .onResultOf(settings.getTimeFunction()).compound(DISH_ID_COMPARATOR));

            final BigDecimal groupAmount   = amountValue.getAmount();
            final BigDecimal sumOrPercent  = amountValue.getValue();

            final BigDecimal totalAmount = getTotalAmount(sortedGroupItems);
            // Counts the whole thresholds reached, discarding the remainder: total 7 with
            // groupAmount 3 gives 2. A zero groupAmount makes divideToIntegralValue throw
            // ArithmeticException.
            final BigDecimal groupCount = totalAmount.divideToIntegralValue(groupAmount);

            if (BigDecimal.ZERO.compareTo(groupCount) == 0) {
                // количество продаж недостаточно для получения вознаграждения
                continue;
            }

            // Если платить надо один раз, то умножаем только на единицу.
            final BigDecimal payCount = payOncePerShift
                    ? Ordering.natural().min(BigDecimal.ONE, groupCount)
                    : groupCount;

            // Quantity the payout covers. With groupCount 2 and groupAmount 3 this is 6, or 3 when
            // payOncePerShift caps payCount at one. Only the first targetAmount units of the
            // sorted items count in the percent and distribution paths.
            final BigDecimal targetAmount = MATH_AMOUNT_STRATEGY.multiply(payCount, groupAmount);

            final BigDecimal bonus;
            final CalculationType calculationType = program.getCalculationType();

            // FIXED and PERCENT are the only supported types; any other value aborts the whole
            // calculation with an exception.
            switch (calculationType) {
                case FIXED:
                    bonus = calculateFixed(sortedGroupItems, targetAmount, sumOrPercent, payCount, groupAmount);
                    break;

                case PERCENT:
                    bonus = calculatePercent(sortedGroupItems, context, targetAmount, sumOrPercent, valueFunction);
                    break;

                default:
                    throw RestoException.format("Unknown calculation type: %s", calculationType.name());
            }

            result = result.add(bonus);
        }

        // compareTo ignores scale, so a zero result of any scale yields null, meaning no payment,
        // as the nullable contract allows.
        if (BigDecimal.ZERO.compareTo(result) == 0) {
            return null;
        }

        // The summed bonus of all groups becomes one payment tied to the context's single session.
        return findOrCreatePayment(result, program, employee, null, context.getSingleSession());
    }

    /**
     * Keeps only items whose orders pass the payment-type filter and returns a value function that
     * reads each item's corrected sum instead of the settings' default value.
     */
    private ItemFunction<ItemSaleEvent, BigDecimal> preprocessPaymentTypes(CalculationContext context, Collection<ItemSaleEvent> items) {
        Map<Guid,Map<Guid,BigDecimal>> sessionOrderPaymentMap = settings.getSessionOrderPaymentMap(context);

        // Multimaps.index builds an immutable multimap keyed by each item's order. Copying it into
        // a HashMultimap makes it mutable, and the helper receives an iterator over its key set.
        Multimap<OrderPaymentEvent,ItemSaleEvent> filteredOrderDishMap =
                HashMultimap.create(Multimaps.index(items, context::getDishOrder));
        filterOrdersWithPaymentTypes(sessionOrderPaymentMap, filteredOrderDishMap.keySet().iterator());
        Map<ItemSaleEvent, BigDecimal> dishCorrectedSums =
                filterAndCorrectDishSumCofeeHouse(context, filteredOrderDishMap, sessionOrderPaymentMap,
                        program.getSearchInfo().getSearchType());

        // The caller's collection is mutated, so it must support clear and addAll. Afterwards it
        // holds exactly the keys of the corrected-sum map.
        items.clear();
        items.addAll(dishCorrectedSums.keySet());

        ItemFunction<ItemSaleEvent, BigDecimal> valueFunction =
                new ItemFunction<ItemSaleEvent, BigDecimal>() {
                    @Override
                    public BigDecimal apply(ItemSaleEvent item, CalculationContext context) {
                        // Returns the corrected sum computed above; an item that is not a key of
                        // the map yields null.
                        return dishCorrectedSums.get(item);
                    }
                };
        return valueFunction;
    }

    private static BigDecimal getCorrectedDishSum(BigDecimal priceCorrection, BigDecimal dishSum) {
        return MATH_MONEY_STRATEGY.multiply(dishSum, priceCorrection);
    }

    /**
     * Without distribution the bonus is payCount times the fixed sum: 2 thresholds at 100 give
     * 200.
     */
    private BigDecimal calculateFixed(List<ItemSaleEvent> sortedGroupItems, BigDecimal targetAmount,
                             BigDecimal sumOrPercent, BigDecimal payCount, BigDecimal groupAmount) {
        final BigDecimal result;
        if (isBonusDistributionApplicable(program)) {
            result = calculateDistributionFixed(sortedGroupItems, groupAmount, sumOrPercent, targetAmount);
        } else {
            result = MATH_MONEY_STRATEGY.multiply(payCount, sumOrPercent);
        }
        return result;
    }

    /**
     * Sums the sales value of the units covered by targetAmount, with or without per-participant
     * splitting, and getResultSum applies the percent to that sum.
     */
    private BigDecimal calculatePercent(List<ItemSaleEvent> sortedGroupItems, CalculationContext context, BigDecimal targetAmount,
                                        BigDecimal sumOrPercent, ItemFunction<ItemSaleEvent, BigDecimal> valueFunction) {
        BigDecimal currSum;
        if (isBonusDistributionApplicable(program)) {
            currSum = calcPercentDistributed(sortedGroupItems, context, targetAmount, valueFunction);
        } else {
            currSum = calcPercentNotDistributed(sortedGroupItems, context, targetAmount, valueFunction);
        }
        return getResultSum(sumOrPercent, currSum, PERCENT);
    }

    /**
     * Walks the sorted items and adds each whole item while the running quantity stays within
     * targetAmount. The first item that would overshoot adds only its pro-rata value. Example:
     * target 6 and two items of 4 units worth 40 each give 40 plus 2*40/4 = 20, so 60.
     */
    private static BigDecimal calcPercentNotDistributed(List<ItemSaleEvent> sortedGroupItems, CalculationContext context,
                                                        BigDecimal targetAmount, ItemFunction<ItemSaleEvent, BigDecimal> valueFunction) {
        BigDecimal currAmount = BigDecimal.ZERO;
        BigDecimal currSum = BigDecimal.ZERO;
        for (ItemSaleEvent dish : sortedGroupItems) {
            final BigDecimal dishAmount = dish.getDishAmount();
            final BigDecimal dishTotalSum = valueFunction.apply(dish, context);

            if (currAmount.add(dishAmount).compareTo(targetAmount) <= 0) {
                currAmount = currAmount.add(dishAmount);
                currSum = currSum.add(dishTotalSum);
            } else {
                BigDecimal restAmount = targetAmount.subtract(currAmount);
                if (restAmount.compareTo(BigDecimal.ZERO) > 0) {
                    final BigDecimal restPaySum = DEFAULT_DECIMAL_STRATEGY.divide(
                            DEFAULT_DECIMAL_STRATEGY.multiply(restAmount, dishTotalSum), dishAmount);
                    currSum = currSum.add(restPaySum);
                }
                // Any item after the overshooting one is past the target and is never counted.
                break;
            }
        }
        return currSum;
    }

    /**
     * Same target walk as calcPercentNotDistributed, except each item's counted value is divided
     * by the number of participants found for that item's sale time and department.
     */
    private BigDecimal calcPercentDistributed(List<ItemSaleEvent> sortedGroupItems, CalculationContext context,
                                              BigDecimal targetAmount, ItemFunction<ItemSaleEvent, BigDecimal> valueFunction) {
        BigDecimal currAmount = BigDecimal.ZERO;
        BigDecimal paySumTotal = BigDecimal.ZERO;
        // The participation filter is a resource and is closed when the walk ends, including on
        // break or exception.
        try (IncentiveParticipationFilter participationFilter = new IncentiveParticipationFilter(program)) {
            for (ItemSaleEvent dish : sortedGroupItems) {
                final Date saleTime = settings.getTimeFunction().apply(dish);
                final Set<User> participants = participationFilter.getParticipants(saleTime, dish.getDepartment());
                final BigDecimal participantCount = BigDecimal.valueOf(participants.size());

                final BigDecimal dishAmount = dish.getDishAmount();
                final BigDecimal dishTotalSum = valueFunction.apply(dish, context);
                // Items that fit entirely within the target contribute their full value split
                // among participants.
                if (currAmount.add(dishAmount).compareTo(targetAmount) <= 0) {
                    currAmount = currAmount.add(dishAmount);
                    BigDecimal paySum = DEFAULT_DECIMAL_STRATEGY.divide(
                            dishTotalSum,
                            participantCount
                    );
                    paySumTotal = paySumTotal.add(paySum);
                } else {
                    // For the crossing item, the value is first prorated to the remaining quantity
                    // and then split among participants.
                    BigDecimal restAmount = targetAmount.subtract(currAmount);
                    if (restAmount.compareTo(BigDecimal.ZERO) > 0) {
                        final BigDecimal restSum = DEFAULT_DECIMAL_STRATEGY.divide(
                                DEFAULT_DECIMAL_STRATEGY.multiply(restAmount, dishTotalSum), dishAmount);
                        final BigDecimal restPaySum = DEFAULT_DECIMAL_STRATEGY.divide(
                                restSum,
                                participantCount
                        );
                        paySumTotal = paySumTotal.add(restPaySum);
                    }
                    break;
                }
            }
        }
        return paySumTotal;
    }

    /**
     * Accumulates quantity rather than money: each covered unit is divided by the participant
     * count of its sale. The total is then converted into thresholds and passed to getResultSum
     * with FIXED.
     */
    private BigDecimal calculateDistributionFixed(List<ItemSaleEvent> sortedGroupItems, BigDecimal groupAmount,
                                                  BigDecimal sumOrPercent, BigDecimal targetAmount) {
        BigDecimal currAmount = BigDecimal.ZERO;
        BigDecimal payTotalAmount = BigDecimal.ZERO;
        try (IncentiveParticipationFilter participationFilter = new IncentiveParticipationFilter(program)) {
            for (ItemSaleEvent dish : sortedGroupItems) {
                // Quantity is read through FUNCTION_DISH_AMOUNT here, the same function
                // getTotalAmount sums.
                final BigDecimal dishAmount = FUNCTION_DISH_AMOUNT.apply(dish);

                final Date saleTime = settings.getTimeFunction().apply(dish);
                final Set<User> participants = participationFilter.getParticipants(saleTime, dish.getDepartment());
                final BigDecimal participantCount = BigDecimal.valueOf(participants.size());

                // Whole items within the target add their quantity divided by the participants at
                // that sale.
                if (currAmount.add(dishAmount).compareTo(targetAmount) <= 0) {
                    currAmount = currAmount.add(dishAmount);
                    BigDecimal payAmount = MATH_AMOUNT_STRATEGY.divide(
                            dishAmount,
                            participantCount
                    );
                    payTotalAmount = payTotalAmount.add(payAmount);
                } else {
                    // The crossing item adds only the remaining quantity, split the same way, and
                    // the walk stops.
                    BigDecimal restAmount = targetAmount.subtract(currAmount);
                    if (restAmount.compareTo(BigDecimal.ZERO) > 0) {
                        final BigDecimal restPayAmount = MATH_AMOUNT_STRATEGY.divide(
                                restAmount,
                                participantCount
                        );
                        payTotalAmount = payTotalAmount.add(restPayAmount);
                    }
                    break;
                }
            }

            // Converts the per-participant quantity into threshold units. Example: groupAmount 3,
            // target 6 and three 2-unit items with 2 participants each add 1 apiece, so the total
            // is 3 and the result is 3/3 = 1.
            payTotalAmount = MATH_AMOUNT_STRATEGY.divide(payTotalAmount, groupAmount);
        }
        return getResultSum(sumOrPercent, payTotalAmount, FIXED);
    }

    /**
     * Total quantity of the group's items, compared against groupAmount to count the thresholds
     * reached.
     */
    private static BigDecimal getTotalAmount(Collection<ItemSaleEvent> sortedGroupItems) {
        return SUM_BIG_DECIMAL.aggregate(Collections2.transform(sortedGroupItems, FUNCTION_DISH_AMOUNT));
    }

    @Override
    public void initContext(CalculationContext context, boolean loadDataFromDb) {
        // Context preparation is delegated entirely to the settings adapter, which also receives
        // the program and the loadDataFromDb flag.
        settings.initContext(program, context, loadDataFromDb);
    }
}
