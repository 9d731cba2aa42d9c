/*
 * Two ways to choose where an order is cooked: by the table the order was opened on, or by the
 * terminal editing it.
 */
package resto.front;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum CookingPlaceSource implements LocalizableName {
    SECTION_TABLE("По столу, на котором открыт заказ"),
    SECTION_TERMINAL("По терминалу, с которого редактируется заказ");

    CookingPlaceSource(String name) {
    }

}
