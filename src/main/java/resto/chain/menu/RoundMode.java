/*
 * Lists the rounding directions a rounding rule can use. Each one carries the matching legacy
 * BigDecimal rounding constant that RoundRule.round passes to BigDecimal.divide.
 */
package resto.chain.menu;

import java.math.BigDecimal;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum RoundMode implements LocalizableName {

    /** Вверх */
    UP(BigDecimal.ROUND_UP),

    /** Вниз */
    DOWN(BigDecimal.ROUND_DOWN),

    /** Математическое округление */
    MATH(BigDecimal.ROUND_HALF_UP);


    /**
     * Kept as the int constant: for 2.5, UP gives 3, DOWN gives 2 and MATH gives 3.
     */
    private final int bigDecimalRoundMode;

    RoundMode(int bigDecimalRoundMode) {
        this.bigDecimalRoundMode = bigDecimalRoundMode;
    }

    public int getBigDecimalRoundMode() {
        return bigDecimalRoundMode;
    }
}
