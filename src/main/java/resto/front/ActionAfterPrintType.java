/*
 * Four choices for what the terminal shows after printing: the order screen, the previous screen,
 * a locked terminal or the cash screen. The constructor does not keep the Russian labels.
 */
package resto.front;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ActionAfterPrintType implements LocalizableName {
    ORDERPAGE("Оставаться на экране заказа"),
    PREVIOUSPAGE("Возвращаться на предыдущий экран (схема зала, по официантам...)"),
    BLOCKPAGE("Блокировать терминал"),
    CASHPAGE("Переходить на экран кассы");

    ActionAfterPrintType(String name) {
    }
}
