/*
 * The two Checkway product models, each declared with a string name that is passed to the
 * constructor.
 */
package resto.front.print;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum CheckwayProduct implements LocalizableName {
    PRINT1000("CHECKWAYPRINT1000"),
    PRINT3000("CHECKWAYPRINT3000");

    CheckwayProduct(String name) {
    }
}
