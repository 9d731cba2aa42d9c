/*
 * The result of deleting a scheduled payment, identified by its Guid. The Void result type means
 * the operation carries no result value.
 */
package resto.back.payments.schedule.result;

import org.jetbrains.annotations.NotNull;

import resto.back.payments.schedule.OperationResult;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Результат удаления планового платежа по его идентификатору; успех — отсутствие ошибок.
 */
@DataClass
public class DeletePaymentResult extends OperationResult<Guid, Void> {

    @ConstructorWithoutArgs
    protected DeletePaymentResult() {
    }

    public DeletePaymentResult(@NotNull Guid paymentId) {
        super(paymentId);
    }
}
