/*
 * Three print modes, ranging from no printing at all to printing with entry into the КЛ buffer.
 */
package resto.front.print;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum RestaurantPrintOption implements LocalizableName {
    NONE("Без печати и занесения в буфер КЛ"),
    TAPE("Печать без занесения в буфер КЛ"),
    TAPE_AND_CR("Печать и занесение в буфер КЛ");

    /**
     * The description argument is ignored and not kept.
     */
    RestaurantPrintOption(String name) {}
}
