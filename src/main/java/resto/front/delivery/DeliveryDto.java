package resto.front.delivery;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

/**
 * Доставка вместе с суммой внесённой по её заказу предоплаты.
 */
@DataClass
public class DeliveryDto {

    @NotNull
    private final Delivery delivery;

    @NotNull
    private BigDecimal prepaySum = BigDecimal.ZERO;

    // Не удалять!
    protected DeliveryDto() {
        this.delivery = null;
    }

    public DeliveryDto(@NotNull Delivery delivery) {
        this.delivery = delivery;
    }

    @NotNull
    public Delivery getDelivery() {
        return delivery;
    }

    @NotNull
    public BigDecimal getPrepaySum() {
        return prepaySum;
    }

    public void setPrepaySum(@NotNull BigDecimal prepaySum) {
        this.prepaySum = prepaySum;
    }
}
