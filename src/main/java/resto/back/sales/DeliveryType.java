/*
 * How an order reaches the customer, picked up or brought by courier, each with a display name.
 */
package resto.back.sales;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum DeliveryType implements LocalizableName {
    PICKUP ("Самовывоз"),
    COURIER ("Курьером"),
    ;

    DeliveryType(String name) {
    }
}
