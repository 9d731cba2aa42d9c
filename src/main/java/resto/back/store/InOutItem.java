/*
 * Pairs an incoming and an outgoing quantity of one product; both start at zero, so a fresh
 * instance means no movement, and the setters accept any value.
 */
package resto.back.store;

import java.math.BigDecimal;

import resto.db.DataClassEntityField;

/**
 * Приход и расход одного продукта (количество).
 */
@DataClassEntityField
public class InOutItem {
    private BigDecimal amountIn = BigDecimal.ZERO;
    private BigDecimal amountOut = BigDecimal.ZERO;

    public BigDecimal getAmountIn() {
        return amountIn;
    }

    public void setAmountIn(BigDecimal amountIn) {
        this.amountIn = amountIn;
    }

    public BigDecimal getAmountOut() {
        return amountOut;
    }

    public void setAmountOut(BigDecimal amountOut) {
        this.amountOut = amountOut;
    }
}
