/*
 * Lists the delivery kinds the delivery settings can offer, each constant carrying a fixed numeric
 * id from 1 to 3, read through getId.
 */
package resto.front.delivery;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DeliverySettingsServiceType implements LocalizableName {
    COURIER_ONLY(1, "Только курьером"),
    SELF_SERVICE_ONLY(2, "Только самовывоз"),
    COURIER_AND_SELF_SERVICE(3, "Курьером и самовывоз");

    private final int id;

    DeliverySettingsServiceType(int id, String name) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
