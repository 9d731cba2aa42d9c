/*
 * The result of generating a payment from a scheduled payment request. The request is the subject
 * and the generated payment is the result value. Both are passed to the OperationResult
 * constructor together.
 */
package resto.back.payments.schedule.result;

import org.jetbrains.annotations.NotNull;

import resto.back.payments.schedule.AbstractScheduledPayment;
import resto.back.payments.schedule.AbstractScheduledPaymentRequest;
import resto.back.payments.schedule.OperationResult;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Результат генерации планового платежа по заявке; результат — созданный платёж.
 */
@DataClass
public class GeneratePaymentsResult extends OperationResult<AbstractScheduledPaymentRequest, AbstractScheduledPayment> {

    @ConstructorWithoutArgs
    protected GeneratePaymentsResult() {
    }

    public GeneratePaymentsResult(@NotNull AbstractScheduledPaymentRequest request, @NotNull AbstractScheduledPayment payment) {
        super(request, payment);
    }
}
