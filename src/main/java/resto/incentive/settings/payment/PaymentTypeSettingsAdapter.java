/*
 * Wraps any TimeAndValueSettings so that its context initialisation also adds the payment
 * transaction map. The filters, value function and time function are copied from the wrapped
 * object at construction. initContext and getItemsFromContext are delegated to the wrapped object,
 * so the items and its own context data stay as it defines them. getSessionOrderPaymentMap reads
 * the map back and is meaningful only after initContext has run on the same context.
 */
package resto.incentive.settings.payment;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import resto.back.sales.IncentiveBase;
import resto.db.Guid;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.context.CalculationContext;
import resto.incentive.settings.TimeAndValueSettings;

/**
 * Адаптер для настроек TimeAndValueSettings. Добавляет в контекст расчета транзакции оплат по видам с суммами
 */
public class PaymentTypeSettingsAdapter<T extends IncentiveBase> extends TimeAndValueSettings<T> {
    private static final String ORDER_PAYMENT_TRANSACTIONS = "ORDER_PAYMENT_TRANSACTIONS";
    private final TimeAndValueSettings<T> adaptee;

    public PaymentTypeSettingsAdapter(TimeAndValueSettings<T> adaptee) {
        super(adaptee.getFilters(), adaptee.getValueFunction(), adaptee.getTimeFunction());
        this.adaptee = adaptee;
    }

    @Override
    public void initContext(IncentiveProgram program, CalculationContext context, boolean loadDataFromDb) {
        // The wrapped settings initialise the context first. The payment map is then added under
        // the key shared with AbstractRevenuePaymentTypeSettings.
        adaptee.initContext(program, context, loadDataFromDb);
        if (program.needLoadPayments()) {
            Map<Guid, Map<Guid, BigDecimal>> transactionMap = IncentiveHelper.createPaymentTransactionMap(context,
                    loadDataFromDb, program);
            context.addContextParameter(ORDER_PAYMENT_TRANSACTIONS, transactionMap);
        }
    }

    public Map<Guid, Map<Guid, BigDecimal>> getSessionOrderPaymentMap(CalculationContext context) {
        return (Map<Guid, Map<Guid, BigDecimal>>) context.getContextParameter(ORDER_PAYMENT_TRANSACTIONS);
    }

    @Override
    public Collection<T> getItemsFromContext(CalculationContext context) {
        return adaptee.getItemsFromContext(context);
    }
}
