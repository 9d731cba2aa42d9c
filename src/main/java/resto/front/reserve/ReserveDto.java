package resto.front.reserve;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

/**
 * Резерв (банкет) вместе с суммой внесённой по его заказу предоплаты.
 */
@DataClass
public class ReserveDto {

    @NotNull
    private final Reserve reserve;

    @NotNull
    private BigDecimal prepaySum = BigDecimal.ZERO;

    // Не удалять!
    protected ReserveDto() {
        this.reserve = null;
    }

    public ReserveDto(@NotNull Reserve reserve) {
        this.reserve = reserve;
    }

    @NotNull
    public Reserve getReserve() {
        return reserve;
    }

    @NotNull
    public BigDecimal getPrepaySum() {
        return prepaySum;
    }

    public void setPrepaySum(@NotNull BigDecimal prepaySum) {
        this.prepaySum = prepaySum;
    }
}
