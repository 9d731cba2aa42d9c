package resto.front.order.discount.flyer;

import resto.db.DataClass;
import resto.front.order.discount.Discount;

/**
 * Элемент заказа, соответствующий флаеровой скидке.
 */
@DataClass
public class FlyerDiscountItem extends Discount {
    /** Флаеровый номинал скидки. */
    private int flyerAmount;
    
    /**
     * Protected no-argument constructor used for deserialization; flyerAmount keeps its Java
     * default of 0 until the persistence layer fills it.
     */
    protected FlyerDiscountItem() {
    }
}
