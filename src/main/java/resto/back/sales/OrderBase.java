package resto.back.sales;

import org.jetbrains.annotations.Nullable;

import resto.db.FrontSourceEntity;
import resto.db.Guid;

/**
 * Объекты продаж, которые могут содержать заказ
 */
@FrontSourceEntity
public interface OrderBase {

    /**
     * Null when the sales record is not tied to any order.
     */
    @Nullable Guid getOrderId();
}
