/*
 * Turns filtered sales items into a fixed or percent incentive payment for one employee in one
 * closed session. doCalculation filters items through IncentiveHelper and passes them to
 * calculateCommon, which adds up each item's value, optionally split among participants.
 * makePayment applies the program's fixed compensation value to that total, records the total as
 * the employee's session revenue and finds or creates the payment. Subclasses reuse
 * calculateCommon and makePayment with their own item selection, and initContext prepares the
 * context through the settings.
 */
package resto.incentive.calculator.fixed;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.IncentiveCalculation;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.IncentiveBase;
import resto.core.RestoServiceLocator;
import resto.front.User;
import resto.incentive.CalculationType;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveParticipationFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.ItemFunction;
import resto.incentive.SessionRevenueEntry;
import resto.incentive.calculator.IncentiveCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.TimeAndValueSettings;
import resto.utils.Aggregators;
import resto.utils.DecimalUtils;

public class FixedPaymentCalculator<T extends IncentiveBase, K extends TimeAndValueSettings<T>> extends IncentiveCalculator {

    /**
     * Supplies the items, filters, value function and time function for item type T.
     */
    protected final K settings;

    public FixedPaymentCalculator(IncentiveProgram program, K settings) {
        super(program);
        this.settings = settings;
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {
        final Collection<T> items = IncentiveHelper.filterItems(context, settings.getItemsFromContext(context), settings.getFilters(), program, employee);
        return calculateCommon(items, context, employee, settings.getValueFunction());
    }

    /**
     * The participation filter stays open for the whole calculation and is closed once the payment
     * is made, so the distribution function built from it is only used inside this block. With no
     * items the total stays zero and makePayment returns null.
     */
    @Nullable
    protected final IncentivePayment calculateCommon(Collection<T> items, CalculationContext context, User employee, ItemFunction<T, BigDecimal> valueFunction) {
        final IncentivePayment result;
        try (IncentiveParticipationFilter participationFilter = new IncentiveParticipationFilter(program)) {
            // With distribution applied, an item worth 60 that has two participants adds 30 to the
            // total.
            final ItemFunction<T, BigDecimal> resultFunction = IncentiveHelper.isBonusDistributionApplicable(program)
                    ? createDistributionFunction(participationFilter, valueFunction)
                    : valueFunction;
            BigDecimal salesSumOrCount = BigDecimal.ZERO;
            for (T item : items) {
                salesSumOrCount = Aggregators.SUM_BIG_DECIMAL.aggregate(salesSumOrCount, resultFunction.apply(item, context));
            }
            result = makePayment(context, employee, salesSumOrCount, program.getCalculationType());
        }
        return result;
    }

    private ItemFunction<T, BigDecimal> createDistributionFunction(@NotNull final IncentiveParticipationFilter participationFilter, final ItemFunction<T, BigDecimal> valueFunction) {
        // Explicit check for the @NotNull parameter; a null argument fails with an
        // IllegalArgumentException naming the parameter and the method.
        if (participationFilter == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "participationFilter", "resto/incentive/calculator/fixed/FixedPaymentCalculator", "createDistributionFunction"));
        }
        return new ItemFunction<T, BigDecimal>() {
            @Override
            public BigDecimal apply(T item, CalculationContext context) {
                // Participants are taken at the item's time, as given by the settings, and in the
                // department of the context's single session.
                final Set<User> participants = participationFilter.getParticipants(settings.getTimeFunction().apply(item), context.getSingleSession().getDepartment());
                return DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(valueFunction.apply(item, context), BigDecimal.valueOf(participants.size()));
            }
        };
    }

    /**
     * Returns null, without touching revenue or payments, when the base total is null or zero or
     * when the computed amount is null or zero. Otherwise getResultSum applies the program's fixed
     * compensation value to the base according to calculationType.
     */
    @Nullable
    protected final IncentivePayment makePayment(CalculationContext context, User employee, BigDecimal salesSumOrCount, CalculationType calculationType) {
        BigDecimal result = null;
        if (!DecimalUtils.isNullOrZero(salesSumOrCount)) {
            final BigDecimal fixedOrPercent = program.getFixedCompensationValue();
            result = IncentiveHelper.getResultSum(fixedOrPercent, salesSumOrCount, calculationType);
        }
        if (DecimalUtils.isNullOrZero(result)) {
            return null;
        }
        final CloseSessionEvent session = context.getSingleSession();
        // The revenue entry receives the base total that the payment was computed from, not the
        // payment amount itself.
        updateRevenue(employee, salesSumOrCount, session);
        return IncentiveHelper.findOrCreatePayment(result, program, employee, null, session);
    }

    private void updateRevenue(User employee, BigDecimal salesSumOrCount, CloseSessionEvent session) {
        // The entry is fetched or created for this program, session and employee through the
        // service locator before its revenue is set.
        final SessionRevenueEntry revenueEntry = RestoServiceLocator.get(IncentiveCalculation.class).getOrCreateRevenueEntry(program, session, employee);
        revenueEntry.setRevenue(salesSumOrCount);
    }

    @Override
    public void initContext(CalculationContext context, boolean loadDataFromDb) {
        settings.initContext(program, context, loadDataFromDb);
    }

}
