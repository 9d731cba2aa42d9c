/*
 * An abstract order item for a service product that holds its own price rather than deriving it,
 * and leaves the actual service and cancel work to two abstract hooks. Cancelling marks the item
 * CANCELLING and then runs the cancel hook, which reports the outcome through the callback. A
 * service can be written off only once it has reached PROCESSED.
 */
package resto.front.order;

import java.math.BigDecimal;

import resto.back.store.Product;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;

/**
 * Позиция заказа — услуга.
 */
@DataClass
public abstract class ServiceOrderItem extends OrderItem {
    /**
     * Цена услуги
     */
    private BigDecimal price = new BigDecimal(0);

    protected ServiceOrderItem() {
    }

    protected ServiceOrderItem(Guid id, Product serviceProduct, OrderGuest guest) {
        super(id, serviceProduct, guest);
    }

    /**
     * @return цена услуги
     */
    @Override
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    @Override
    public void cancel(Callback<AgentOkResult> callback) {
        // The status is set before the hook runs, so a hook that finishes at once can replace it
        // with its own final status.
        setStatus(OrderItemStatus.CANCELLING);
        executeCancelOperation(callback);
    }

    protected abstract void executeServiceOperation(Callback<AgentOkResult> callback);

    protected abstract void executeCancelOperation(Callback<AgentOkResult> callback);

    @Override
    public boolean shouldWriteoff() {
        // Только обработанные услуги раскатываем в списания
        if (getStatus() != OrderItemStatus.PROCESSED) {
            return false;
        }
        return super.shouldWriteoff();
    }
}
