/*
 * Yes/no enum whose two constants carry localizable display names.
 */
package resto.back.reports;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum OlapBoolean implements LocalizableName {
    TRUE("Да"),
    FALSE("Нет");

    OlapBoolean(String name) {}
}
