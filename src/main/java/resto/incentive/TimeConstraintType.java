/*
 * Order events whose time a time constraint can be measured against: a dish added to an order, or
 * an order being closed, created or delivered.
 */
package resto.incentive;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum TimeConstraintType implements LocalizableName {

    DISH_ADDED_TO_ORDER("Время добавления блюда в заказ"),
    ORDER_CLOSED("Время закрытия заказа"),
    ORDER_CREATED("Время создания заказа"),
    ORDER_DELIVERED("Время доставки заказа");

    TimeConstraintType(String name) {}

}
