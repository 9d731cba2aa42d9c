/*
 * Before an OrderPaymentEvent is saved or updated through replication, copies the customer
 * information held in OrderCustomerPersistentBuffer onto the event, then passes it to the base
 * processor.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.OrderPaymentEvent;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

/**
 *
 * Обработчик сохранения платежа или возврата, копирует информацию о клиенте из состояния, сохранённого
 * в OrderCustomerPersistentBuffer, к сохраняемому событию.
 *
 */
public class CopySavedCustomerToOrderPaymentEvent extends AbstractDataProcessor<OrderPaymentEvent> {

    private static final String CHANGE_ID = "CopySavedCustomerToOrderPaymentEvent";

    protected CopySavedCustomerToOrderPaymentEvent() {
        super(OrderPaymentEvent.class);
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull OrderPaymentEvent entity,
                                             ReplicationContext replicationContext) {
        // The restore runs before the superclass call, so the base handling already sees the event
        // with its customer filled in.
        OrderCustomerPersistentBuffer.getInstance().restoreOrderCustomer(entity, false);
        super.beforeEntitySavingOrUpdating(entity, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
