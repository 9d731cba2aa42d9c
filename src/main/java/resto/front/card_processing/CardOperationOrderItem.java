package resto.front.card_processing;

import resto.back.store.Product;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.front.order.OrderGuest;
import resto.front.order.OrderItemStatus;
import resto.front.order.ServiceOrderItem;
import resto.front.payment.PaymentSystem;

@DataClass
public abstract class CardOperationOrderItem<T extends CardTransaction> extends ServiceOrderItem {

	private PaymentSystem paymentSystem;
	private T transaction;
	private Cheque cheque;

	protected CardOperationOrderItem() {
	}

	protected CardOperationOrderItem(Guid id, PaymentSystem paymentSystem, Product serviceProduct, OrderGuest guest) {
		super(id, serviceProduct, guest);
		this.paymentSystem = paymentSystem;
	}

	protected T getTransaction() {
		return transaction;
	}

	@Override
	protected void executeServiceOperation(final Callback<AgentOkResult> callback) {
		// The transaction is created and saved only once and is reused on retry, so a repeated
		// call does not create a second record.
		if (transaction == null) {
			transaction = createTransaction();
			transaction.save();
		}
		// An already executed transaction is not sent to the device again; the status is restored
		// from the accepted flag.
		if (transaction.isExecuted()) { // операция уже проведена ранее
			this.setStatus(transaction.isAccepted() ? OrderItemStatus.PROCESSED : OrderItemStatus.NEED_APPROVE);
			if (callback != null) {
				callback.completed(new AgentOkResult());
			}
			return;
		}
		try {
			this.cheque = performTransaction(new Callback<AgentOkDeviceResult>() {

				@Override
				public void completed(AgentOkDeviceResult result) {
					// A successful device operation only reaches NEED_APPROVE; PROCESSED comes
					// after approve() sets the accepted flag.
					transaction.setExecuted(true);
					CardOperationOrderItem.this.setStatus(OrderItemStatus.NEED_APPROVE);
					if (callback != null) {
						callback.completed(result);
					}
				}

				@Override
				public void failed(AgentErrorResult result) {
					// On failure the transaction reference is dropped, so the next attempt creates
					// a new transaction.
					transaction = null;
					CardOperationOrderItem.this.setStatus(OrderItemStatus.NEW);
					if (callback != null) {
						callback.failed(result);
					}
				}

			});
		} catch (Exception e) {
			// Synchronous exceptions are handled exactly like an asynchronous failure, and the
			// callback receives the exception message.
			transaction = null;
			this.setStatus(OrderItemStatus.NEW);
			if (callback != null) {
				callback.failed(new AgentErrorResult(e.getMessage()));
			}
		}
	}

	@Override
	protected void executeCancelOperation(final Callback<AgentOkResult> callback) {
		if (transaction != null && transaction.isExecuted()) { // операция уже проведена ранее и нужно ее отменить
			// Cancelling an executed operation creates a separate saved transaction that is linked
			// to the original by its id.
			final T cancelTransaction = createCancelTransaction();
			cancelTransaction.setOriginalTransactionId(transaction.getId());
			cancelTransaction.save();
			performCancelTransaction(cancelTransaction, new Callback<AgentOkDeviceResult>() {
				@Override
				public void completed(AgentOkDeviceResult result) {
					cancelTransaction.setExecuted(true);
					transaction = null;
					CardOperationOrderItem.this.setStatus(OrderItemStatus.NEW);
					if (callback != null)
						callback.completed(result);
				}

				@Override
				public void failed(AgentErrorResult result){
					// If the cancel fails, the status returns to what the original transaction had
					// reached.
					if (transaction != null) {
						CardOperationOrderItem.this.setStatus(transaction.isAccepted() ?
								OrderItemStatus.PROCESSED : OrderItemStatus.NEED_APPROVE);
					}
					if (callback != null)
						callback.failed(result);
				}

			});
		} else { // не подклеена транзакция либо эта транзакция не выполнялась
			// Nothing was executed, so the item is reset to NEW without contacting the device.
			transaction = null;
			setStatus(OrderItemStatus.NEW);
			if (callback != null)
				callback.completed(new AgentOkResult());
		}
	}

	/**
	 * создает транзакцию для услуги, еще не сохранена, еще не выполнена
	 * @return транзакцию для услуги, еще не сохранена, еще не выполнена
	 */
	protected abstract T createTransaction();

	/**
	 * выполняет транзакцию для услуги
	 * @return чек по транзакции
	 */
	protected abstract Cheque performTransaction(Callback<AgentOkDeviceResult> callback);

	/**
	 * создает транзакцию для отмены услуги, еще не сохранена, еще не выполнена
	 * @return транзакцию для отмены услуги, еще не сохранена, еще не выполнена
	 */
	protected abstract T createCancelTransaction();

	/**
	 * выполняет транзакцию отмены для услуги
	 * @param transaction транзакция отмены для услуги, еще не выполнена
	 */
	protected abstract void performCancelTransaction(T transaction, Callback<AgentOkDeviceResult> callback);

	public PaymentSystem getPaymentSystem() {
		return paymentSystem;
	}

	@Override
	public void approve() {
		super.approve();
		// This expects an existing transaction; calling approve() before executeServiceOperation
		// would throw a NullPointerException.
		transaction.setAccepted(true);
		cheque = null;
	}
}
