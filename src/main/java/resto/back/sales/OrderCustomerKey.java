/*
 * Composite identifier of OrderCustomer, made of the order id and customer id. Its field names and
 * columns match the entity's two @Id fields. Equality and hashing use exactly these two values, so
 * one order can link to many customers and one customer to many orders, but each pair appears
 * once.
 */
package resto.back.sales;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;

@Embeddable
public class OrderCustomerKey implements Serializable {

    @Column(name = "orderId")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid orderId;

    @Column(name = "customerId")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid customerId;

    /**
     * No-arg constructor for the persistence layer; both fields are null.
     */
    @ConstructorWithoutArgs
    protected OrderCustomerKey() {
        this.orderId = null;
        this.customerId = null;
    }

    public OrderCustomerKey(@org.jetbrains.annotations.NotNull Guid orderId, @org.jetbrains.annotations.NotNull Guid customerId) {
        this.orderId = orderId;
        this.customerId = customerId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getCustomerId() {
        return customerId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals this key.
        if (o == null || getClass() != o.getClass()) return false;
        final OrderCustomerKey that = (OrderCustomerKey) o;
        return Objects.equals(orderId, that.orderId) &&
                Objects.equals(customerId, that.customerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orderId, customerId);
    }

    @Override
    public String toString() {
        // Prints the order id and then the customer id inside braces.
        return String.format("{%s %s}", orderId, customerId);
    }
}
