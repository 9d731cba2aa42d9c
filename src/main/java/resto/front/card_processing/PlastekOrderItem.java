/*
 * Abstract base for order items that carry Plastek card transactions; it only fixes the
 * transaction type parameter and passes its constructor arguments up to CardOperationOrderItem.
 */
package resto.front.card_processing;

import resto.back.store.Product;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.card_processing.plastek.PlastekCardTransaction;
import resto.front.order.OrderGuest;
import resto.front.payment.PaymentSystem;

@DataClass
public abstract class PlastekOrderItem extends
        CardOperationOrderItem<PlastekCardTransaction>
{
    /**
     * Empty constructor for data-class instantiation.
     */
    protected PlastekOrderItem()
    {}

    /**
     * @param id
     *            идентификатор orderItem
     */
    protected PlastekOrderItem( Guid id, PaymentSystem paymentSystem, Product serviceProduct, OrderGuest guest )
    {
        super( id, paymentSystem, serviceProduct, guest );
    }
}
