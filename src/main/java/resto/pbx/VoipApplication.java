/*
 * Lists the two VoIP engines that can be chosen, Ozeki and PJSIP, each with a display name.
 */
package resto.pbx;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum VoipApplication implements LocalizableName {

    OZEKI("Ozeki"),
    PJSIP("PJSip");

    VoipApplication(String name) {

    }
}
