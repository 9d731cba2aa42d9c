/*
 * Pay-in option at session opening: not used, used but skippable, or used and required.
 */
package resto.front.sessionSettings;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum CafeSessionOpenPayInSetup implements LocalizableName {

    /**
     * CafeSessionSettings starts payInOnSessionOpen here.
     */
    NONE("Не используется"),
    OFFER("Использовать и разрешать пропускать"),
    REQUIRE("Использовать и требовать внесения")
    ;

    private CafeSessionOpenPayInSetup(String name) {
    }
}
