/*
 * Computes a fixed-program incentive from individual dish sales, and only for programs that filter
 * by payment type. doCalculation filters the employee's dish events and groups them by the order
 * each belongs to. It then asks IncentiveHelper for a corrected sum per dish, using the
 * session-to-order payment map. The dishes that keep a corrected sum become the input to the
 * inherited calculateCommon: each counts by its quantity for a FIXED program and by its corrected
 * sum otherwise. The settings adapter supplies the items, filters, payment map and sale time, and
 * is prepared through initContext.
 */
package resto.incentive.calculator.fixed;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.Collection;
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
import resto.incentive.ItemFunction;
import resto.incentive.SearchType;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.payment.PaymentTypeSettingsAdapter;
import resto.utils.Aggregators;
import resto.utils.DecimalUtils;

public class FixedDishPaymentTypeCalculator extends FixedPaymentCalculator<ItemSaleEvent, PaymentTypeSettingsAdapter<ItemSaleEvent>> {

    public FixedDishPaymentTypeCalculator(IncentiveProgram program, PaymentTypeSettingsAdapter<ItemSaleEvent> settings) {
        super(program, settings);
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {
        // Programs without payment-type filtering are rejected with a RestoException before any
        // items or payment amounts are read.
        if (!program.isFilteringByPaymentTypes()) {
            throw RestoException.format("Payment types are not specified");
        }
        final Collection<ItemSaleEvent> filteredDishes = IncentiveHelper.filterItems(context, settings.getItemsFromContext(context), settings.getFilters(), program, employee);
        Map<Guid, Map<Guid, BigDecimal>> sessionOrderPaymentMap = settings.getSessionOrderPaymentMap(context);
        // Multimaps.index groups the filtered dishes under the order event that
        // context.getDishOrder returns for each. Copying the result into a HashMultimap gives a
        // mutable, set-based multimap, so an identical dish listed twice under the same order is
        // kept once.
        Multimap<OrderPaymentEvent, ItemSaleEvent> filteredOrderDishMap = HashMultimap.create(
                Multimaps.index(filteredDishes, context::getDishOrder)
        );
        Map<ItemSaleEvent, BigDecimal> dishCorrectedSums = IncentiveHelper.filterAndCorrectDishSumCofeeHouse(context, filteredOrderDishMap, sessionOrderPaymentMap, program.getSearchInfo().getSearchType());
        // Only dishes that are keys of dishCorrectedSums are passed to calculateCommon, so the
        // anonymous function below always finds a value. For example, a dish with a corrected sum
        // of 40 adds 40 for a PERCENT program, while for FIXED the same dish adds its quantity
        // instead.
        ItemFunction<ItemSaleEvent, BigDecimal> resultFunction = program.getCalculationType() == CalculationType.FIXED
                ? IncentiveHelper.createQuantityFunction(ItemSaleEvent.class)
                : new ItemFunction<ItemSaleEvent, BigDecimal>() {
            @Override
            public BigDecimal apply(ItemSaleEvent item, CalculationContext context) {
                return dishCorrectedSums.get(item);
            }
        };
        return calculateCommon(dishCorrectedSums.keySet(), context, employee, resultFunction);
    }

    /**
     * Corrects dish sums the same way doCalculation does, totals them with calculateSumTotal and
     * turns the total into a PERCENT payment. Null comes back from makePayment when the total or
     * the resulting amount is zero.
     */
    @Nullable
    private IncentivePayment calculatePercentPaymentType(
            CalculationContext context,
            User employee,
            Multimap<OrderPaymentEvent, ItemSaleEvent> filteredOrderDishMap,
            Map<Guid, Map<Guid, BigDecimal>> sessionOrderSumMap) {

        SearchType searchType = program.getSearchInfo().getSearchType();
        // скорректированные суммы блюд
        Map<ItemSaleEvent, BigDecimal> dishCorrectedSums = IncentiveHelper
                .filterAndCorrectDishSumCofeeHouse(context, filteredOrderDishMap, sessionOrderSumMap, searchType);

        BigDecimal sumTotal = calculateSumTotal(context, dishCorrectedSums);
        return makePayment(context, employee, sumTotal, CalculationType.PERCENT);
    }

    /**
     * Adds up the corrected dish sums. When bonus distribution applies, each dish sum is first
     * divided by the number of participants found for that dish's time and the session's
     * department. For example, a dish of 90 with three participants adds 30.
     */
    private BigDecimal calculateSumTotal(CalculationContext context, Map<ItemSaleEvent, BigDecimal> dishCorrectedSums) {
        BigDecimal sumTotal = BigDecimal.ZERO;
        if (IncentiveHelper.isBonusDistributionApplicable(program)) {
            try (IncentiveParticipationFilter participationFilter = new IncentiveParticipationFilter(program)) {
                for (Map.Entry<ItemSaleEvent, BigDecimal> entry : dishCorrectedSums.entrySet()) {
                    final ItemSaleEvent dish = entry.getKey();
                    final BigDecimal dishSum = entry.getValue();

                    // The lookup takes each dish's own sale time from the settings, so dishes from
                    // the same session can be split among different numbers of people.
                    final Set<User> participants = participationFilter.getParticipants(settings.getTimeFunction().apply(dish),
                            context.getSingleSession().getDepartment());
                    final BigDecimal distributedSum = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(dishSum, BigDecimal.valueOf(participants.size()));
                    sumTotal = sumTotal.add(distributedSum);
                }
            }
        } else {
            sumTotal = Aggregators.SUM_BIG_DECIMAL.aggregate(dishCorrectedSums.values());
        }
        return sumTotal;
    }

    @Override
    public void initContext(CalculationContext context, boolean loadDataFromDb) {
        this.settings.initContext(program, context, loadDataFromDb);
    }

}
