/*
 * Two broad alcohol kinds, strong spirits and beer, each given a Russian label.
 */
package resto.back.store.alcohol;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum AlcoholType implements LocalizableName {

    STRONG("Крепкие"),
    BEER("Пиво");


    AlcoholType(String name) {
    }
}
