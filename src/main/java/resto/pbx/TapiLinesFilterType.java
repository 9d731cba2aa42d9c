/*
 * Chooses how TAPI lines are picked: by a regular-expression mask or by lines entered by hand.
 */
package resto.pbx;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum TapiLinesFilterType implements LocalizableName {

    REGEX("Маска"),
    HARDCODE("Ручной ввод");

    TapiLinesFilterType(String name) {

    }
}
