/*
 * Exception with error code RMS_52419_1 for a payment event whose id differs from one already
 * stored for the same order id; the message lists both event ids, and the replacement order id
 * stays readable through getNewOrderId.
 */
package resto.frontnet.cache;

import resto.Err;
import resto.RestoException;
import resto.back.sales.OrderPaymentEvent;
import resto.db.Guid;

public class DuplicateOrderIdException extends RestoException {
    private Guid newOrderId;

    public DuplicateOrderIdException(OrderPaymentEvent newEvent, OrderPaymentEvent existingEvent, Guid newOrderId) {
        super(Err.RMS_52419_1,
                null,
                "BUG: OrderPaymentEvent with different id for same orderId already exists! OrderId: %s, oldEvent: %s, newEvent: %s. OrderId will be replaced with: %s",
                newEvent.getOrderId(),
                existingEvent.getId(),
                newEvent.getId(),
                newOrderId);
        this.newOrderId = newOrderId;
    }

    public Guid getNewOrderId() {
        return newOrderId;
    }
}
