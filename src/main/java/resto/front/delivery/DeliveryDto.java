package resto.front.delivery;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.front.reserve.ReserveDeliveryDto;

/**
 * Доставка вместе с суммой внесённой по её заказу предоплаты.
 */
@DataClass
public class DeliveryDto extends ReserveDeliveryDto {

    @NotNull
    private final Delivery delivery;

    // Не удалять!
    protected DeliveryDto() {
        // Only this no-argument constructor leaves the @NotNull field null; the public constructor
        // takes the delivery from its argument.
        this.delivery = null;
    }

    public DeliveryDto(@NotNull Delivery delivery) {
        this.delivery = delivery;
    }

    @NotNull
    public Delivery getDelivery() {
        return delivery;
    }
}
