/*
 * Exception carrying the order id that could not be resolved; the referring entity appears only in
 * the message text.
 */
package resto;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

/**
 * Не найден заказ, на который ссылается сущность.
 */
public class MissingOrderIdException extends RestoException {

    @NotNull
    private final Guid orderId;

    public MissingOrderIdException(@NotNull Guid orderId, @NotNull Object entityWithOrderId) {
        // The entity is rendered with its toString once here and is not kept.
        super(String.format("Order not found by orderId %s of entity %s", orderId, entityWithOrderId));
        this.orderId = orderId;
    }

    @NotNull
    public Guid getOrderId() {
        return orderId;
    }
}
