/*
 * The result of creating a transaction for a scheduled payment. The payment is the subject, and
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
 * Результат создания транзакции по плановому платежу; результат — созданная транзакция.
 */
@DataClass
public class CreateTransactionResult extends OperationResult<AbstractScheduledPayment, ScheduledPaymentTransaction> {

    @ConstructorWithoutArgs
    protected CreateTransactionResult() {
    }

    public CreateTransactionResult(@NotNull AbstractScheduledPayment payment) {
        super(payment);
    }
}
