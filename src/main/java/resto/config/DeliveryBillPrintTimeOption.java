/*
 * Lists the moments a delivery bill can be printed: at order payment, when the order is sent, when
 * cooking starts or ends, or manually.
 */
package resto.config;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Опция для настройки момента времени когда печатать накладную доставки.
 */
@DataClassEntityField
public enum DeliveryBillPrintTimeOption implements LocalizableName {

    AT_ORDER_PAYMENT("При оплате заказа"),

    AT_DELIVERY_SEND("При отправке заказа"),

    AT_COOKING_COMPLETED("При окончании приготовления"),

    AT_COOKING_STARTED("При начале приготовления"),

    MANUALLY("Вручную");

    DeliveryBillPrintTimeOption(String name) {

    }
}
