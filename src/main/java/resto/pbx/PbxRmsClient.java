/*
 * Names the two client programs, front office and back office, each with a fixed numeric code
 * returned by getValue.
 */
package resto.pbx;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum PbxRmsClient implements LocalizableName {

    IIKO_FRONT_OFFICE(0, "FrontOffice"),
    IIKO_BACK_OFFICE(1, "BackOffice");

    /**
     * Set only in the constructor, to 0 and 1; these match the ordinals now, but reordering the
     * constants would not change the codes.
     */
    private int value;

    PbxRmsClient(int value, String name) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
