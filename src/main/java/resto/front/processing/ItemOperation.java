/*
 * Sign applied to a quantity: ADDITION returns the value unchanged and SUBSTRACTION negates it, so
 * 3 becomes -3.
 */
package resto.front.processing;

import com.google.common.base.Function;

import java.math.BigDecimal;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ItemOperation implements Function<BigDecimal, BigDecimal>, LocalizableName {
    ADDITION, SUBSTRACTION;

    @Override
    public BigDecimal apply(BigDecimal v) {
        return (this == ADDITION) ? v : v.negate();
    }
}
