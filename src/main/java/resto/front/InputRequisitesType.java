/*
 * How much requisite data must be entered: none, legal entity only, or legal entity plus guest.
 */
package resto.front;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum InputRequisitesType implements LocalizableName {
    NOT_REQUIRED("Не требовать"),
    FILL_ON_ORGANIZATION_DETAILS("Только данные юр. лица"),
    FILL_ON_ORGANIZATION_AND_GUEST_DETAILS("Данные юр.лица и гостя");

    InputRequisitesType(String name) {
    }

}
