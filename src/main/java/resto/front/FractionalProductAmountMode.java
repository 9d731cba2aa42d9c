/*
 * Whether fractional product amounts are allowed, denied, or allowed only for weighed goods.
 */
package resto.front;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum FractionalProductAmountMode implements LocalizableName {
    ALLOWED("Используется"),
    DENIED("Не используется"),
    WEIGHT_ONLY("Только для весовых товаров");

    FractionalProductAmountMode(String name) {
    }

}
