/*
 * Enumerates the strategies a service fee can use. The constructor ignores its Russian label.
 * getExportCode derives a 1-based code from declaration order.
 */
package resto.front;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ServiceFeeStrategy implements LocalizableName {
    ROUNDING_DOWN("Округление в пользу гостя"),
    SERVICE_CHARGE("Изменить стоимость заказа исходя из настроек скидки/надбавки"),
    ROUNDING_PRICE_PER_UNIT("Округление цены за единицу в пользу гостя");

    public int getExportCode() {
        // ROUNDING_DOWN gives 1, SERVICE_CHARGE gives 2 and ROUNDING_PRICE_PER_UNIT gives 3.
        // Reordering the constants changes the exported codes.
        return ordinal() + 1;
    }

    ServiceFeeStrategy(String localizedName) {
    }
}
