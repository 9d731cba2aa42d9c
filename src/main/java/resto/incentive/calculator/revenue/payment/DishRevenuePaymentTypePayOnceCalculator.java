/*
 * Computes the pay-once variant of the dish-sales revenue-level incentive, counting only payments
 * of selected types. prepareData rejects programs without payment-type filtering, filters the
 * employee's dish sales, groups them by order and obtains corrected per-dish sums. It then wraps a
 * cost function over those sums and returns it together with the sums. doCalculation passes the
 * cost function and the dishes that have a corrected sum to the inherited four-argument
 * doCalculation. createOrderSumMapPercent separately derives, per order, the paid amount that
 * falls on dishes of the program's type.
 */
package resto.incentive.calculator.revenue.payment;

import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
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
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.OrderPaymentTransaction;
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
import resto.incentive.settings.payment.DishRevenuePaymentTypeSettings;
import resto.utils.Aggregators;

/**
 * Класс, определяющий логику расчёта мотивации сотрудников
 * за продажи согласно системе уровней выручки по блюдам с учётом типа оплаты.
 */
public class DishRevenuePaymentTypePayOnceCalculator
        extends RevenuePayOnceCalculator<ItemSaleEvent, DishRevenuePaymentTypeSettings> {

    /**
     * Создаёт экземпляр вычислителя мотивации.
     *
     * @param program  программа учёта.
     * @param settings настроечный класс.
     */
    public DishRevenuePaymentTypePayOnceCalculator(IncentiveProgram program, DishRevenuePaymentTypeSettings settings) {
        super(program, settings);
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {
        PreparedData preparedData = prepareData(context, employee);

        // Only keys of dishCorrectedSums are passed on, so dishes dropped by the correction step
        // are not counted.
        return doCalculation(context, employee, preparedData.costFunction, preparedData.dishCorrectedSums.keySet());
    }

    /**
     * Подготавливает данные для расчёта мотивации.
     */
    private PreparedData prepareData(CalculationContext context, User employee) {

        // Проверяем заполненность списка типов оплат
        if (!program.isFilteringByPaymentTypes()) {
            // Checked before any data is loaded, so the exception stops the calculation for this
            // employee.
            throw RestoException.format("Payment types are not specified");
        }

        // Блюда, отфильтрованные по настройкам программы для данного сотрудника
        Collection<ItemSaleEvent> filteredDishes =
                IncentiveHelper.filterItems(context, settings.getItemsFromContext(context), settings.getFilters(), program, employee);

        // Payment sums nested under two levels of Guid, as the settings supply them; they feed the
        // correction of dish sums below.
        Map<Guid, Map<Guid, BigDecimal>> sessionOrderPaymentSumMap = settings.getSessionOrderPaymentSumMap(context);

        // Группируем блюда по заказу
        Multimap<OrderPaymentEvent, ItemSaleEvent> filteredOrderDishMap = HashMultimap.create(Multimaps.index(
                filteredDishes,
                context::getDishOrder));

        // Получаем корректные суммы по блюдам в чеке
        Map<ItemSaleEvent, BigDecimal> dishCorrectedSums =
                IncentiveHelper.filterAndCorrectDishSumCofeeHouse(
                        context,
                        filteredOrderDishMap,
                        sessionOrderPaymentSumMap,
                        program.getSearchInfo().getSearchType());


        final CalculationType calculationType = program.getCalculationType();
        final ItemFunction<ItemSaleEvent, BigDecimal> costFunction;

        // No value function is built here. FIXED and PERCENT both read cost from
        // dishCorrectedSums, and any other type throws.
        switch (calculationType) {
            case FIXED:
                costFunction = IncentiveHelper.createGetFromMapFunction(
                        dishCorrectedSums);
                break;

            case PERCENT:
                costFunction = IncentiveHelper.createGetFromMapFunction(
                        dishCorrectedSums);
                break;

            default:
                throw RestoException.format("Unknown calculation type: %s", calculationType.name());
        }

        return new PreparedData(costFunction, dishCorrectedSums);
    }

    /**
     * For each order, sums the order's payment transactions into an allowed amount and returns how
     * much of it falls on dishes of the program's type. With ALL_MENU search, the whole allowed
     * amount is kept.
     */
    private Map<OrderPaymentEvent, BigDecimal> createOrderSumMapPercent(CalculationContext context,
                                                                        Collection<OrderPaymentEvent> orders,
                                                                        Multimap<Guid, OrderPaymentTransaction> transactionMap) {
        SearchType searchType = program.getSearchInfo().getSearchType();
        Map<OrderPaymentEvent, BigDecimal> orderSums = new HashMap<>(orders.size());
        for (OrderPaymentEvent order : orders) {
            // Transactions are looked up by order id, and a Multimap returns an empty collection
            // for an order with none.
            Collection<OrderPaymentTransaction> orderTransactions = transactionMap.get(order.getOrderId());
            BigDecimal sumAllowed = Aggregators.SUM_BIG_DECIMAL.aggregate(
                    Collections2.transform(orderTransactions, AccountingTransaction.FUNCTION_SUM));

            if (searchType == SearchType.ALL_MENU) {
                orderSums.put(order, sumAllowed);
                continue;
            }

            // Если программа не работает по всему меню,
            // то применяем её только к определенному типу товаров.
            List<ItemSaleEvent> dishes = new ArrayList<>(context.getOrderDishes(order));
            // Dishes go from largest to smallest discounted sum, so the allowed amount is spent on
            // the most expensive dishes first.
            Collections.sort(dishes, Ordering.natural()
                    .onResultOf(ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM)
                    .reverse());

            BigDecimal sumDishes = BigDecimal.ZERO;
            // The walk stops once the allowed amount reaches zero or below, and later dishes get
            // nothing. Example: with 300 allowed and dishes of 250 (another type) then 100 (the
            // program's type), the first dish leaves 50 and the second adds min(100, 50) = 50, so
            // the order sum is 50.
            for (Iterator<ItemSaleEvent> dishIterator = dishes.iterator(); dishIterator.hasNext() && sumAllowed.signum() > 0; ) {
                ItemSaleEvent dish = dishIterator.next();
                BigDecimal dishSum = ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM.apply(dish);

                // Only matching dishes add to the sum, but every dish, matched or not, uses up the
                // allowed amount below.
                if (IncentiveHelper.dishTypeMatched(program, dish)) {
                    // Capping at the remaining allowed amount keeps the order sum from exceeding
                    // the paid total.
                    sumDishes = sumDishes.add(Ordering.natural().min(dishSum, sumAllowed));
                }

                sumAllowed = sumAllowed.subtract(dishSum);
            }
            // An order whose allowed amount is spent before any matching dish gets zero.
            orderSums.put(order, sumDishes);
        }
        return orderSums;
    }

    /**
     * Подготовленные для расчёта мотивации данные.
     */
    private static class PreparedData {

        ItemFunction<ItemSaleEvent, BigDecimal> costFunction;

        /**
         * Скорректированные суммы по блюдам.
         */
        Map<ItemSaleEvent, BigDecimal> dishCorrectedSums;

        /**
         * Stores the references as given; the cost function and dishCorrectedSums come from the
         * same prepareData call.
         */
        private PreparedData(ItemFunction<ItemSaleEvent, BigDecimal> costFunction,
                             Map<ItemSaleEvent, BigDecimal> dishCorrectedSums) {

            this.costFunction = costFunction;
            this.dishCorrectedSums = dishCorrectedSums;
        }
    }
}
