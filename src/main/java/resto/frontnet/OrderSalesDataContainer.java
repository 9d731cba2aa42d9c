/*
 * Wraps order payment data as a cached entity that exposes a session id. save, update, merge and
 * delete are overridden as empty methods, so calling them on this container does nothing.
 */
package resto.frontnet;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.SessionBase;
import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.Guid;
import resto.salesdata.OrderSalesData;

/**
 * Контейнер для данных об оплате заказа.
 * Сам по себе не сохраняется: операции сохранения ничего не делают.
 */
@DataClass
public class OrderSalesDataContainer extends CachedEntity implements SessionBase {
    private OrderSalesData orderSalesData;

    protected OrderSalesDataContainer() {
    }

    public OrderSalesDataContainer(OrderSalesData orderSalesData) {
        this.orderSalesData = orderSalesData;
    }

    public OrderSalesData getOrderSalesData() {
        return orderSalesData;
    }

    @Override
    public int getItemsCount() {
        return 0;
    }

    @NotNull
    @Override
    public Guid getSessionId() {
        // Reads the session id through the payment event, so orderSalesData and its payment event
        // must be non-null. The protected constructor leaves orderSalesData null.
        return orderSalesData.getPaymentEvent().getSessionId();
    }

    /**
     * Left empty, so calling save on this container has no effect.
     */
    @Override
    public void save() {

    }

    @Override
    public void update() {

    }

    @Override
    public void merge() {

    }

    @Override
    public void delete() {

    }
}
