/*
 * Kind of service an order gets: an ordinary order, a courier delivery or a pickup delivery.
 */
package resto.back.sales;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum OrderServiceType implements LocalizableName {
    COMMON("Обычный заказ"),
    DELIVERY_BY_COURIER("Доставка курьером"),
    DELIVERY_PICKUP("Доставка самовывоз");

    OrderServiceType(String name) {

    }
}
