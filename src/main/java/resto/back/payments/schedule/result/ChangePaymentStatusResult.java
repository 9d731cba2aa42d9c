/*
 * The result of changing a scheduled payment's paid mark. The payment is the subject of the
 * operation, and the result value is a payment type as well. The public constructor passes only
 * the payment to OperationResult.
 */
package resto.back.payments.schedule.result;

import org.jetbrains.annotations.NotNull;

import resto.back.payments.schedule.AbstractScheduledPayment;
import resto.back.payments.schedule.OperationResult;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Результат смены отметки об оплате планового платежа; результат — изменённый платёж.
 */
@DataClass
public class ChangePaymentStatusResult extends OperationResult<AbstractScheduledPayment, AbstractScheduledPayment> {

    @ConstructorWithoutArgs
    protected ChangePaymentStatusResult() {
    }

    public ChangePaymentStatusResult(@NotNull AbstractScheduledPayment payment) {
        super(payment);
    }
}
