/*
 * Lists the three discount modes. The constructor discards its text argument, and toString takes
 * the display name from LocalizationUtil instead.
 */
package resto.front.card;

import resto.db.DataClassEntityField;
import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DiscountCardMode implements LocalizableName {
    PERCENT("Скидка на процент"),
    FLEXIBLE_SUM("Скидка с настраиваемой суммой"),
    FIXED_SUM("Скидка с фиксированной суммой");

    DiscountCardMode(String name) {
    }

    @Override
    public String toString() {
        return LocalizationUtil.getEnumName(this);
    }

}
