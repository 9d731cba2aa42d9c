/*
 * Kinds of incentive: for personal sales, for sales by cooking place type, per order, or for the
 * courier of an order.
 */
package resto.incentive;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum IncentiveType implements LocalizableName {

    PERSONAL_REVENUE("Личные продажи"),
    COOKING_PLACE_TYPE_REVENUE("Продажи по типу места приготовления"),
    ORDER("За заказ"),
    COURIER_ORDER("Курьер заказа");

    IncentiveType(String name) {}

}
