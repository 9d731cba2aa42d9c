/*
 * The result of looking up a scheduled payment's transaction. The payment is the subject, and
 * ScheduledPaymentTransaction is the type of the result value. Only the payment is given at
 * construction.
 */
package resto.back.payments.schedule.result;

import org.jetbrains.annotations.NotNull;

import resto.back.payments.schedule.AbstractScheduledPayment;
import resto.back.payments.schedule.OperationResult;
import resto.back.payments.schedule.ScheduledPaymentTransaction;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Результат поиска транзакции планового платежа; результат — найденная транзакция, если есть.
 */
@DataClass
public class GetTransactionResult extends OperationResult<AbstractScheduledPayment, ScheduledPaymentTransaction> {

    @ConstructorWithoutArgs
    protected GetTransactionResult() {
    }

    public GetTransactionResult(@NotNull AbstractScheduledPayment payment) {
        super(payment);
    }
}
