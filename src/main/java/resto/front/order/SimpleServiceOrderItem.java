/*
 * A service order item whose service and cancel operations do no outside work: each sets the final
 * status at once and reports success through the callback.
 */
package resto.front.order;

import resto.back.store.Product;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;

@DataClass
public class SimpleServiceOrderItem extends ServiceOrderItem {
    protected SimpleServiceOrderItem() {
    }

    public SimpleServiceOrderItem(Guid id, Product serviceProduct, OrderGuest guest) {
        super(id, serviceProduct, guest);
    }

    @Override
    protected void executeServiceOperation(Callback<AgentOkResult> callback) {
        // The status is set before the callback fires, so the caller already sees PROCESSED when
        // notified.
        setStatus(OrderItemStatus.PROCESSED);
        callback.completed(new AgentOkResult());
    }

    @Override
    protected void executeCancelOperation(Callback<AgentOkResult> callback) {
        // Ends in DELETED, replacing the CANCELLING status that ServiceOrderItem.cancel set just
        // before.
        setStatus(OrderItemStatus.DELETED);
        callback.completed(new AgentOkResult());
    }
}
