/*
 * Chooses which guest fields a search covers: all fields, or only phone, names and card number.
 */
package resto.config;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Режим поиска гостей
 */
@DataClassEntityField
public enum CustomerSearchMode implements LocalizableName {
    ALL("Все поля"),
    IDENTITY("Телефон, имя, фамилия, номер карты");

    CustomerSearchMode(String name) {
    }
}
