/*
 * A modifier on an order item, with the same id, product and amount fields as OrderItem but no
 * nested collection. convertModifier creates one for each modifier DTO.
 */
package resto.front.deliveryExternalAssignation.data;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;

import resto.db.Guid;

public class OrderItemModifier {
  @NotNull @org.jetbrains.annotations.NotNull private Guid id;
  @NotNull @org.jetbrains.annotations.NotNull private String product;
  @NotNull @org.jetbrains.annotations.NotNull private BigDecimal amount;

  /**
   * Leaves id, product and amount null. An instance built this way breaks its NotNull annotations
   * until all three setters are called.
   */
  public OrderItemModifier() {
  }

  public OrderItemModifier(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String product, @org.jetbrains.annotations.NotNull BigDecimal amount) {
    this.id = id;
    this.product = product;
    this.amount = amount;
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
}
