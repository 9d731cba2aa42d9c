/*
 * Two actions for an order that fails validation: reject it or mark it as a problem, stored as an
 * entity field.
 */
package resto.front.delivery;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum  ActionOnValidationRejection implements LocalizableName {
    REJECT("Отклонить заказ"),
    CREATE_PROBLEM("Отметить заказ как проблемный");

    ActionOnValidationRejection(String s) {

    }
}
