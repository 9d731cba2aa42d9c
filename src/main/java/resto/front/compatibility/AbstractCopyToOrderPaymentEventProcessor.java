package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.OrderBase;
import resto.front.customer.WithCustomer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

/**
 * Копирует клиента заказа из сохранённой сущности (доставки, резерва) в OrderPaymentEvent
 * этого заказа, а если события ещё нет - в OrderCustomerPersistentBuffer.
 */
public abstract class AbstractCopyToOrderPaymentEventProcessor<T extends OrderBase & WithCustomer> extends AbstractDataProcessor<T> {

    protected AbstractCopyToOrderPaymentEventProcessor(@NotNull Class<? extends T> processingClass) {
        super(processingClass);
    }

    @Override
    public void afterEntitySavedOrUpdated(@NotNull T entity, ReplicationContext replicationContext) {
        // Base processing runs first. Then the customer is handed to the buffer, keyed by the
        // order id.
        super.afterEntitySavedOrUpdated(entity, replicationContext);
        // The entity itself is passed as the customer source, which is why T must also implement
        // WithCustomer.
        OrderCustomerPersistentBuffer.getInstance().saveOrderCustomer(entity.getOrderId(), entity);
    }
}
