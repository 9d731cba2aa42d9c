/*
 * Three screens to lock onto: the start page, the hall plan and all tables. The constructor keeps
 * none of the Russian labels.
 */
package resto.front;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum BlockPageType implements LocalizableName {
    LOGIN("Стартовая страница"),
    SCHEMA("Страница схемы зала"),
    TABLES("Страница всех столов");

    BlockPageType(String name) {

    }
}
