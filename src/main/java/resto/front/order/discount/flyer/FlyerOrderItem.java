package resto.front.order.discount.flyer;

import java.math.BigDecimal;

import resto.front.order.OrderItem;

/**
 * Класс для описания блюда со скидкой тип Флаер.
 */
class FlyerOrderItem {
    /** поле со ссылкой на элемент заказа. */
    private OrderItem orderItem;
    /** поле в котором необходимо записывать количество флаеров. */
    private int flyerAmount = 0;
    /** признак требуется ли разбивка в позиции. */
    private boolean needSplit = false;

    /**
     * Only reachable from inside this class; there is no public way to build an instance.
     */
    private FlyerOrderItem(OrderItem orderItem, int flyerAmount) {
        this.orderItem = orderItem;
        this.flyerAmount = flyerAmount;
        // Split is needed only when the ordered amount strictly exceeds the flyer count, e.g. 3
        // items with 2 flyers gives true, 2 with 2 gives false.
        this.needSplit = orderItem.getAmount().compareTo(new BigDecimal(flyerAmount)) > 0;
    }

    public OrderItem getOrderItem() {
        return this.orderItem;
    }

    public int getFlyerAmount() {
        return this.flyerAmount;
    }

    public boolean isNeedSplit() {
        return this.needSplit;
    }

}
