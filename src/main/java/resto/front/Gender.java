/*
 * Person gender choices, including a value for when none is given.
 */
package resto.front;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum Gender implements LocalizableName {
    NOT_SPECIFIED("Не указан"),
    MALE("Мужской"),
    FEMALE("Женский");

    Gender(String name) {
    }

}
