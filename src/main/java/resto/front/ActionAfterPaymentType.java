/*
 * Two choices for what the terminal does after payment. Each constant has a Russian label, but the
 * constructor stores nothing.
 */
package resto.front;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ActionAfterPaymentType implements LocalizableName {
    PREVIOUS_PAGE("Возвращаться на предыдущий экран (схема зала, по официантам...)"),
    BLOCK_PAGE("Блокировать терминал");

    ActionAfterPaymentType(String name) {
    }
}
