/*
 * Print orientations exposed with localizable names: a default, top-to-bottom and bottom-to-top.
 */
package resto.front.print;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum PrintOrientation implements LocalizableName {
    DEFAULT("По умолчанию"),
    TOP_TO_BOTTOM("Сверху вниз"),
    BOTTOM_TO_TOP("Снизу вверх"),
    ;


    PrintOrientation(String name) {
    }
}
