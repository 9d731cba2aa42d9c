/*
 * Two flags that tell a delivery order from one without delivery, each declared with a display
 * name.
 */
package resto.back.sales;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum DeliveryFlag implements LocalizableName {
    DELIVERY_ORDER ("Доставка"),
    ORDER_WITHOUT_DELIVERY ("Без доставки"),
    ;

    DeliveryFlag(String name) {
    }
}
