/*
 * Item statuses, each with a fixed integer code. valueOf(int) maps a code back to its constant.
 */
package resto.front.order;

import resto.db.DataClass;

@DataClass
public enum OrderItemStatus {
    NEW(0),
    @Deprecated PRINTED(1),
    DELETED(2),
    PROCESSING(3),
    NEED_APPROVE(4),
    PROCESSED(5),
    CANCELLING(6),
    @Deprecated FAILED(7),
    @Deprecated STORNING(8),
    @Deprecated STORNED(9);

    private int val;

    OrderItemStatus(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    public boolean isIncluded() {
        return this != DELETED;
    }

    /**
     * A code that matches no constant, such as 42, falls back to NEW instead of failing.
     */
    public static OrderItemStatus valueOf(int val) {
        for (OrderItemStatus status : OrderItemStatus.values()) {
            if (status.getVal() == val) {
                return status;
            }
        }

        return OrderItemStatus.NEW;
    }
}
