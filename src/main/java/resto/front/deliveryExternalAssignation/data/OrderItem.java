/*
 * An order line sent for assignment: a product with its id and amount, plus the modifiers attached
 * to it. convertOrderItem builds one of these for each DTO item.
 */
package resto.front.deliveryExternalAssignation.data;

import java.math.BigDecimal;
import java.util.Collection;

import org.hibernate.validator.NotNull;

import resto.db.Guid;

public class OrderItem {
  @NotNull @org.jetbrains.annotations.NotNull private Guid id;
  @NotNull @org.jetbrains.annotations.NotNull private String product;
  /**
   * As a BigDecimal, an amount such as 0.5 is kept exactly.
   */
  @NotNull @org.jetbrains.annotations.NotNull private BigDecimal amount;
  @NotNull @org.jetbrains.annotations.NotNull private Collection<OrderItemModifier> modifiers;

  /**
   * Leaves all four fields null, although each is marked required. Callers must set every one of
   * them, as convertOrderItem does, before the item is valid.
   */
  public OrderItem() {
  }

  public OrderItem(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String product, @org.jetbrains.annotations.NotNull BigDecimal amount,
    @org.jetbrains.annotations.NotNull Collection<OrderItemModifier> modifiers) {
    this.id = id;
    this.product = product;
    this.amount = amount;
    this.modifiers = modifiers;
  }

  @org.jetbrains.annotations.NotNull public Guid getId() {
    return id;
  }

  public void setId(@org.jetbrains.annotations.NotNull Guid id) {
    this.id = id;
  }

  @org.jetbrains.annotations.NotNull public String getProduct() {
    return product;
  }

  public void setProduct(@org.jetbrains.annotations.NotNull String product) {
    this.product = product;
  }

  @org.jetbrains.annotations.NotNull public BigDecimal getAmount() {
    return amount;
  }

  public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
    this.amount = amount;
  }

  /**
   * Returns the stored collection itself, so changes made through it alter this item.
   */
  @org.jetbrains.annotations.NotNull public Collection<OrderItemModifier> getModifiers() {
    return modifiers;
  }

  public void setModifiers(@org.jetbrains.annotations.NotNull Collection<OrderItemModifier> modifiers) {
    this.modifiers = modifiers;
  }
}
