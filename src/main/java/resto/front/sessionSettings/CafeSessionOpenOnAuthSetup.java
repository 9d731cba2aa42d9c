/*
 * Whether authorizing should lead to opening a session: not used, offered, or required.
 */
package resto.front.sessionSettings;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum CafeSessionOpenOnAuthSetup implements LocalizableName {

    /**
     * Default for openOnAuth in CafeSessionSettings.
     */
    NONE("Не использовать"),
    OFFER("Предлагать открыть"),
    REQUIRE("Требовать открыть")
    ;

    private CafeSessionOpenOnAuthSetup(String name) {
    }
}
