/*
 * Modifier of an AssignationOrderItem, shaped like the item (id, product and amount) but with no
 * modifiers of its own, so nesting stops at one level.
 */
package resto.front.deliveryExternalAssignation.dto;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * Модификатор позиции заказа в запросе назначения.
 */
@DataClass
public class AssignationOrderItemModifier {
    @NotNull private Guid id;
    @NotNull private String product;
    /**
     * Held as a BigDecimal, so it may be fractional.
     */
    @NotNull private BigDecimal amount;

    @NotNull
    public Guid getId() {
        return id;
    }

    @NotNull
    public String getProduct() {
        return product;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }
}
