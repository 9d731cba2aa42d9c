/*
 * Lists per-order failures that courier distribution can report, each with a fixed numeric id.
 * getOrderErrorById turns a received id back into its constant.
 */
package resto.front.deliveryLogistics.data;

import resto.RestoException;
import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum OrderErrorType implements LocalizableName {
    CANNOT_GEOCODING(1, "Заказ не отгеокодирован"),
    CANNOT_DISTRIBUTE(2, "Заказ не может быть распределен"),
    ABOVE_WEIGHT(3, "При распределении заказа превышено максимальное количество заказов для одного курьера"),
    TIME_EXCEEDED(4, "Превышено время доставки");

    private int id;

    OrderErrorType(int id, String name) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Scans values() linearly and returns the constant whose id matches. Ids run 1 to 4 with no
     * duplicates, so 3 yields ABOVE_WEIGHT, while 0 or 5 ends in a RestoException instead of null.
     */
    public static OrderErrorType getOrderErrorById(int id) {
        for(OrderErrorType orderErrorType : OrderErrorType.values()) {
            if (orderErrorType.getId() == id)
                return orderErrorType;
        }
        throw RestoException.format("Unknown OrderErrorType with id = %s", id);
    }
}
