/*
 * Turns an order's source info into the past-order form used in sales history. The source order id
 * and number are stored through the parent class.
 */
package resto.front.order.pastorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.order.OrderSourceInfo;

/**
 * Информация о заказе-источнике, из которого был сделан заказ, соответствующий чеку.
 */
@DataClass
public class PastOrderSourceInfo extends PastOrderGroupSourceInfo {

    @ConstructorWithoutArgs
    protected PastOrderSourceInfo() {
    }

    /**
     * Private, so instances come only from from() or from the framework constructor.
     */
    private PastOrderSourceInfo(@NotNull Guid orderId, int orderNum) {
        super(orderId, orderNum);
    }

    /**
     * Returns null rather than a partial object when the input, its order id or its order number
     * is missing. Otherwise the order number is unboxed into the int the private constructor
     * takes.
     */
    @Nullable
    public static PastOrderSourceInfo from(@Nullable OrderSourceInfo orderSourceInfo) {
        if (orderSourceInfo == null || orderSourceInfo.getOrderId() == null || orderSourceInfo.getOrderNum() == null) {
            return null;
        }
        return new PastOrderSourceInfo(orderSourceInfo.getOrderId(), orderSourceInfo.getOrderNum());
    }

}
