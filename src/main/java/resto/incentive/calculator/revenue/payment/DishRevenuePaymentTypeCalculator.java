/*
 * Computes a dish-sales incentive by revenue levels in which only payments of selected types
 * count. prepareData rejects programs without payment-type filtering, filters the employee's dish
 * sales, groups them by their order and asks IncentiveHelper for corrected per-dish sums. It then
 * picks cost and value functions by calculation type and returns them with the sums in a
 * PreparedData holder. doCalculation hands that holder's dishes and functions to the inherited
 * calculateCommon, which builds the revenue levels and the payout.
 */
package resto.incentive.calculator.revenue.payment;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import resto.RestoException;
import resto.back.employees.IncentivePayment;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.front.User;
import resto.incentive.CalculationType;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.ItemFunction;
import resto.incentive.calculator.revenue.RevenueCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.payment.DishRevenuePaymentTypeSettings;

/**
 * Класс, определяющий логику расчёта мотивации сотрудников
 * за продажи согласно системе уровней выручки по блюдам с учётом типа оплаты.
 */
public class DishRevenuePaymentTypeCalculator
        extends RevenueCalculator<ItemSaleEvent, DishRevenuePaymentTypeSettings> {

    /**
     * Создаёт экземпляр вычислителя мотивации.
     *
     * @param program  программа учёта.
     * @param settings настроечный класс.
     */
    public DishRevenuePaymentTypeCalculator(IncentiveProgram program,
                                            DishRevenuePaymentTypeSettings settings) {
        super(program, settings);
    }

    /**
     * Only dishes that are keys of dishCorrectedSums take part, so a dish the correction step
     * leaves out adds neither to revenue nor to the payout, even if it passed the program filters.
     */
    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {
        PreparedData preparedData = prepareData(context, employee);

        return calculateCommon(context, employee,
                preparedData.dishCorrectedSums.keySet(),
                preparedData.costFunction, preparedData.valueFunction);
    }

    /**
     * Подготавливает данные для расчёта мотивации.
     */
    private PreparedData prepareData(CalculationContext context, User employee) {

        // Проверяем заполненность списка типов оплат
        if (!program.isFilteringByPaymentTypes()) {
            // Checked before any data is loaded, so the exception stops the whole calculation for
            // this employee.
            throw RestoException.format("Payment types are not specified");
        }

        // Блюда, отфильтрованные по настройкам программы для данного сотрудника
        Collection<ItemSaleEvent> filteredDishes = IncentiveHelper.filterItems(
                context,
                settings.getItemsFromContext(context),
                settings.getFilters(),
                program,
                employee
        );

        // Группируем блюда по заказу
        Multimap<OrderPaymentEvent, ItemSaleEvent> filteredOrderDishMap = HashMultimap.create(Multimaps.index(
                filteredDishes,
                context::getDishOrder));

        // Получаем корректные суммы по блюдам в чеке
        Map<ItemSaleEvent, BigDecimal> dishCorrectedSums =
                IncentiveHelper.filterAndCorrectDishSumCofeeHouse(
                        context,
                        filteredOrderDishMap,
                        settings.getSessionOrderPaymentSumMap(context),
                        program.getSearchInfo().getSearchType());


        final CalculationType calculationType = program.getCalculationType();
        final ItemFunction<ItemSaleEvent, BigDecimal> costFunction;
        final ItemFunction<ItemSaleEvent, BigDecimal> valueFunction;

        // Both cases read cost from dishCorrectedSums, so revenue levels are reached by corrected
        // paid amounts. They differ only in the value the payout is computed from: for a dish with
        // quantity 2 and corrected sum 200, FIXED passes 2 and PERCENT passes 200 to the payout
        // step.
        switch (calculationType) {
            case FIXED:
                costFunction = IncentiveHelper.createGetFromMapFunction(
                        dishCorrectedSums);
                valueFunction = IncentiveHelper.createQuantityFunction(ItemSaleEvent.class);
                break;

            case PERCENT:
                costFunction = IncentiveHelper.createGetFromMapFunction(
                        dishCorrectedSums);
                valueFunction = costFunction;
                break;
            default:
                // Any other calculation type stops the calculation with an exception.
                throw RestoException.format("Unknown calculation type: %s", calculationType.name());

        }

        return new PreparedData(costFunction, valueFunction, dishCorrectedSums);
    }

    /**
     * Подготовленные для расчёта мотивации данные.
     */
    private static class PreparedData {

        /**
         * Cost accumulates revenue toward the levels, while value is what each dish's bonus is
         * computed from.
         */
        ItemFunction<ItemSaleEvent, BigDecimal> costFunction;
        ItemFunction<ItemSaleEvent, BigDecimal> valueFunction;

        /**
         * Скорректированные суммы по блюдам.
         */
        Map<ItemSaleEvent, BigDecimal> dishCorrectedSums;

        /**
         * The constructor stores the references as given, so dishCorrectedSums is the same map the
         * cost function was built from.
         */
        private PreparedData(ItemFunction<ItemSaleEvent, BigDecimal> costFunction,
                             ItemFunction<ItemSaleEvent, BigDecimal> valueFunction,
                             Map<ItemSaleEvent, BigDecimal> dishCorrectedSums) {

            this.costFunction = costFunction;
            this.valueFunction = valueFunction;
            this.dishCorrectedSums = dishCorrectedSums;
        }
    }
}
