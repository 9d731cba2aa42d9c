/*
 * Persistent link between an order and a customer, identified by the order id and customer id pair
 * that OrderCustomerKey mirrors. It also carries the payment event it came from and that event's
 * date. The table is clustered on date. It is indexed on customer and order, and on payment event
 * with customer, order and date included. updateFrom moves an existing link onto another payment
 * event while keeping the customer.
 */
package resto.back.sales;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.utils.DateUtils;

@Entity
@Embeddable
@IdClass(OrderCustomerKey.class)
@AccessType("field")
@TableIndexes({
        @TableIndex(columnNames = "date", clustered = true),
        @TableIndex(columnNames = {"customerId", "orderId"}),
        @TableIndex(columnNames = "orderPaymentEventId", includedColumnNames = {"customerId", "orderId", "date"})
})
public class OrderCustomer implements Serializable {

    // Names the orderId field for queries.
    public static final Property<Guid> ORDER_ID = new Property<>("orderId");

    @Column(name = "date")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date date;

    // Points at the id column of the payment event row.
    @Column(name = "orderPaymentEventId")
    @JoinColumns(@JoinColumn(name="orderPaymentEventId", referencedColumnName = "id"))
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid orderPaymentEventId;

    // This field and customerId are the identifier; their names and columns must match
    // OrderCustomerKey's fields.
    @Id
    @Column(name = "orderId")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid orderId;

    @Id
    @Column(name = "customerId")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid customerId;

    // No-arg constructor for the persistence layer; every field is null despite the NotNull marks.
    @ConstructorWithoutArgs
    protected OrderCustomer() {
        this.date = null;
        this.orderPaymentEventId = null;
        this.orderId = null;
        this.customerId = null;
    }

    public OrderCustomer(@org.jetbrains.annotations.NotNull Date date, @org.jetbrains.annotations.NotNull Guid orderPaymentEventId,
                         @org.jetbrains.annotations.NotNull Guid orderId, @org.jetbrains.annotations.NotNull Guid customerId) {
        this.date = DateUtils.copyDate(date);
        this.orderPaymentEventId = orderPaymentEventId;
        this.orderId = orderId;
        this.customerId = customerId;
    }

    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return date;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getOrderPaymentEventId() {
        return orderPaymentEventId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getCustomerId() {
        return customerId;
    }

    // Replaces event id, date and order id from the event while customerId is kept. Since orderId
    // is part of the identifier, this can change the row's key.
    public void updateFrom(@org.jetbrains.annotations.NotNull OrderPaymentEvent ope) {
        this.orderPaymentEventId = ope.getId();
        this.date = ope.getDate();
        this.orderId = ope.getOrderId();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrderCustomer that = (OrderCustomer) o;
        return Objects.equals(date, that.date) &&
                Objects.equals(orderPaymentEventId, that.orderPaymentEventId) &&
                Objects.equals(orderId, that.orderId) &&
                Objects.equals(customerId, that.customerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, orderPaymentEventId, orderId, customerId);
    }

    @Override
    public String toString() {
        // Prints the date as year-month-day then hours:minutes:seconds by reusing the same
        // argument with %<; the payment event id is left out.
        return String.format("{%tF %<tT %s %s}", date, orderId, customerId);
    }

    // Orders by customerId only, so two links for the same customer compare as equal whatever
    // their order.
    public static class NumComparator implements Comparator<OrderCustomer> {

        @Override
        public int compare(final OrderCustomer o1, final OrderCustomer o2) {
            return o1.getCustomerId().compareTo(o2.getCustomerId());
        }
    }
}
