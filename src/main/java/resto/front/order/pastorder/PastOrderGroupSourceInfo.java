/*
 * Holds the id and number of the group request an order or receipt belongs to. Both are final
 * fields, read through getters that override AbstractOrderGroupSourceInfo.
 */
package resto.front.order.pastorder;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.order.AbstractOrderGroupSourceInfo;

/**
 * Информация о том, к какой групповой заявке принадлежит заказ/чек группы.
 */
@DataClass
public class PastOrderGroupSourceInfo extends AbstractOrderGroupSourceInfo {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid orderId;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Integer orderNum;

    @ConstructorWithoutArgs
    protected PastOrderGroupSourceInfo() {
        // Java requires final fields to be assigned in every constructor, so this assigns orderId
        // null and orderNum -1, which the getters then return.
        orderId = null;
        orderNum = -1;
    }

    /**
     * orderNum arrives as an int and is boxed to Integer, so on this path it is never null.
     */
    protected PastOrderGroupSourceInfo(@org.jetbrains.annotations.NotNull Guid orderId, int orderNum) {
        this.orderId = orderId;
        this.orderNum = orderNum;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Integer getOrderNum() {
        return orderNum;
    }
}
