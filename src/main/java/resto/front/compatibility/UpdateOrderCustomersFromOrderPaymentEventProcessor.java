/*
 * During an import on chain, refreshes each order customer attached to an incoming payment event
 * from that event, before the inherited processing picks the replication action. Outside that
 * import, the event goes to the inherited method unchanged.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.OrderCustomer;
import resto.back.sales.OrderPaymentEvent;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class UpdateOrderCustomersFromOrderPaymentEventProcessor extends AbstractDataProcessor<OrderPaymentEvent> {
    public UpdateOrderCustomersFromOrderPaymentEventProcessor() {
        super(OrderPaymentEvent.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OrderPaymentEvent entity,
            ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // The event's customers are read through an unmodifiable view, and each customer
            // object is updated in place while the list itself stays as it is.
            for (OrderCustomer customer : entity.getUnmodifiableCustomers()) {
                customer.updateFrom(entity);
            }
        }
        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public String getChangeId() {
        return "UpdateOrderCustomersFromOrderPaymentEventProcessor";
    }
}
