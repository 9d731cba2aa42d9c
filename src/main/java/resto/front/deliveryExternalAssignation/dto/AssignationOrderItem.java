/*
 * One order line in a client assignation request, holding the product id, product name, amount and
 * modifiers. All values are read-only. The modifier list starts empty rather than null, so callers
 * can iterate it without a null check.
 */
package resto.front.deliveryExternalAssignation.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * Позиция заказа в запросе назначения.
 */
@DataClass
public class AssignationOrderItem {
    @NotNull private Guid id;
    @NotNull private String product;
    /**
     * The quantity is a BigDecimal, so fractional amounts such as 0.5 can be represented.
     */
    @NotNull private BigDecimal amount;
    @NotNull private List<AssignationOrderItemModifier> modifiers = new ArrayList<>();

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

    @NotNull
    public List<AssignationOrderItemModifier> getModifiers() {
        return modifiers;
    }
}
