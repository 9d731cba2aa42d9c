package resto.front.card_processing;

import java.math.BigDecimal;

import resto.caller.Arg;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.front.card.AuthCardInfo;
import resto.front.order.PaymentItem;
import resto.front.order.PaymentItemStatus;
import resto.front.payment.NonCashPaymentType;
import resto.utils.log4j.RestoLogger;

/**
 * Базовый класс элемента безналичной оплаты, использующей платежную систему.
 * @param <T> Класс транзакции с картой, используемый для оплаты.
 */
@DataClass
public abstract class CardPaymentItem<T extends CardTransaction> extends PaymentItem<NonCashPaymentType> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private T transaction;
    private Cheque cheque;

    protected CardPaymentItem() {
    }

    protected CardPaymentItem(Guid guid) {
        super(guid);
    }

    /**
     * Создает части оплаты.
     * @param id Идентификатор части.
     * @param typeId Тип оплаты.
     * @param amount Сумма.
     * @param systemAuthCardInfo Данные авторизации в платежной системе (может быть null).
     */
    protected CardPaymentItem(@Arg("id") Guid id, @Arg("typeId") Guid typeId, @Arg("amount") BigDecimal amount, @Arg(value = "cardInfo", req = false) AuthCardInfo systemAuthCardInfo) {
        super(id, typeId, amount, null, systemAuthCardInfo);
    }

    protected T getTransaction() {
        return transaction;
    }

    /**
     * The new transaction is stored in the item only after the device reports success, so a
     * failure leaves the previous transaction in place.
     */
    private Callback<AgentOkDeviceResult> createCallback(final Callback<AgentOkResult> callback, final T newTransaction, final PaymentItemStatus completeStatus, final PaymentItemStatus failedStatus) {
        return new Callback<AgentOkDeviceResult>() {
            @Override
            public void completed(AgentOkDeviceResult result) {
                transaction = newTransaction;
                transaction.setExecuted(true);
                CardPaymentItem.this.setStatus(completeStatus);
                if (callback != null) {
                    callback.completed(result);
                }
            }

            @Override
            public void failed(AgentErrorResult result) {
                CardPaymentItem.this.setStatus(failedStatus);
                if (callback != null) {
                    callback.failed(result);
                }
            }
        };
    }

    @Override
    public void setStatus(PaymentItemStatus status) {
        super.setStatus(status);
        // Setting PROCESSED requires a non-null transaction; with none it throws a
        // NullPointerException.
        if (status == PaymentItemStatus.PROCESSED) {
            transaction.setAccepted(true);
        }
    }

    public void eraseCheque() {
        cheque = null;
    }

    /**
     * Проводит оплату по карте.
     * @return чек по транзакции
     */
    protected abstract Cheque performTransaction(Callback<AgentOkDeviceResult> callback);

    /**
     * Проводит сторно транзакции оплаты.
     * @return чек по транзакции сторно
     */
    protected abstract Cheque performStorningTransaction(T stornoTransaction, Callback<AgentOkDeviceResult> callback);


}
