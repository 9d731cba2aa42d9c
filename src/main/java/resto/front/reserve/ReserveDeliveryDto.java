/*
 * Holds a prepayment amount for reserve or delivery data as a BigDecimal. It starts at zero unless
 * a subclass constructor or the setter supplies another value.
 */
package resto.front.reserve;

import java.math.BigDecimal;

import resto.db.DataClass;

@DataClass
public abstract class ReserveDeliveryDto {

    /**
     * Сумма предоплаты
     */
    private BigDecimal prepaySum = BigDecimal.ZERO;

    protected ReserveDeliveryDto() {
    }

    protected ReserveDeliveryDto(BigDecimal prepaySum) {
        this.prepaySum = prepaySum;
    }

    public BigDecimal getPrepaySum() {
        return prepaySum;
    }

    public void setPrepaySum(BigDecimal prepaySum) {
        this.prepaySum = prepaySum;
    }
}
