/*
 * Four reactions to an allowable deviation, ranging from no warning to blocking posting outright
 * or only when the price is higher. The constructor does not store the label.
 */
package resto.front;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum AllowableDeviationAction implements LocalizableName {
    NOT_NOTIFY("Не предупреждать"),
    NOTIFY("Предупреждать"),
    DISABLE("Запрещать проведение"),
    DISABLE_GREATER("Запрещать дороже");

    AllowableDeviationAction(String name) {
    }
}
