/*
 * Extends revenue-level settings so that, when the program asks for payments, the calculation
 * context also receives a map of payment transactions built by IncentiveHelper. initContext runs
 * the parent initialisation first and then stores the map under a fixed key.
 * getSessionOrderPaymentSumMap reads the map back from the same context, so it is meaningful only
 * after initContext has run on that context. Subclasses choose only which items the context
 * yields.
 */
package resto.incentive.settings.payment;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import resto.back.sales.IncentiveBase;
import resto.db.Guid;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveItemFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.ItemFunction;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.revenue.RevenueLevelSettings;

/**
 * Базовый класс для создания настроек расчета пропорционального бонуса с делением бонуса
 * по типам оплат
 */
public abstract class AbstractRevenuePaymentTypeSettings<T extends IncentiveBase> extends RevenueLevelSettings<T> {
    /**
     * Key under which the transaction map is stored in the context. PaymentTypeSettingsAdapter
     * uses the same string, so both classes write and read the same context parameter.
     */
    private static final String ORDER_PAYMENT_TRANSACTIONS = "ORDER_PAYMENT_TRANSACTIONS";

    protected AbstractRevenuePaymentTypeSettings(List<IncentiveItemFilter<T>> incentiveItemFilters,
                                                 ItemFunction<T, BigDecimal> valueFunction,
                                                 Function<T, Date> timeFunction,
                                                 ItemFunction<T, BigDecimal> costFunction,
                                                 List<IncentiveItemFilter<T>> revenueItemFilters) {
        super(incentiveItemFilters, valueFunction, timeFunction, costFunction, revenueItemFilters);
    }

    @Override
    public void initContext(IncentiveProgram program, CalculationContext context, boolean loadDataFromDb) {
        super.initContext(program, context, loadDataFromDb);
        // When the program does not need payments, nothing is stored under the key.
        if (program.needLoadPayments()) {
            Map<Guid, Map<Guid, BigDecimal>> transactionMap = IncentiveHelper.createPaymentTransactionMap(context,
                    loadDataFromDb, program);
            context.addContextParameter(ORDER_PAYMENT_TRANSACTIONS, transactionMap);
        }
    }

    public Map<Guid, Map<Guid, BigDecimal>> getSessionOrderPaymentSumMap(CalculationContext context) {
        // The cast is unchecked and relies on the key holding the nested Guid map stored by
        // initContext.
        return (Map<Guid, Map<Guid, BigDecimal>>) context.getContextParameter(ORDER_PAYMENT_TRANSACTIONS);
    }
}
