/*
 * When order-type data must be filled in: never, on order creation, on kitchen print, or at
 * pre-cheque or payment.
 */
package resto.front;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum OrderTypeFillRequirements implements LocalizableName {
    NOT_REQUIRED("Не требовать"),
    FILL_ON_ORDER_CREATE("При создании заказа"),
    FILL_ON_SERVICE_PRINT("При печати на кухню"),
    FILL_ON_PRECHEQUE("При пречеке/оплате заказа");

    OrderTypeFillRequirements(String name) {
    }

}
