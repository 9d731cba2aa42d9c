/*
 * Carries the input for assigning a delivery to a terminal. It holds a courier flag, an optional
 * address, the delivery date as a string, the order items with their modifiers, the delivery and
 * discount sums, a verification flag and an optional preselected terminal id. The converter fills
 * it through the no-arg constructor and the setters, while the full constructor sets all eight
 * fields at once. Fields with both NotNull annotations are required for validation and by
 * contract; the address and the terminal id may be null.
 */
package resto.front.deliveryExternalAssignation.data;

import java.math.BigDecimal;
import java.util.Collection;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;

public class AssignDeliveryToTerminalRequest {
    private boolean isCourierDelivery;

    @DefaultNull
    @Nullable
    public Address deliveryAddress;

    /**
     * Kept as a string, so this type does no date parsing or format check.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    public String deliveryDate;

    /**
     * Each element's id, product, amount and modifiers are themselves marked required in
     * OrderItem.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    public Collection<OrderItem> orderItems;

    @NotNull
    @org.jetbrains.annotations.NotNull
    public BigDecimal deliverySum;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal discountSum;

    private boolean forVerifying;

    @DefaultNull
    @Nullable
    private Guid selectedDeliveryTerminalId;

    /**
     * Sets the four required fields to null explicitly. An instance made this way breaks its
     * NotNull annotations until the date, the items and both sums are set, as convertRequest does.
     * The two booleans start false and the optional fields start null.
     */
    @ConstructorWithoutArgs
    public AssignDeliveryToTerminalRequest() {
        this.deliveryDate = null;
        this.orderItems = null;
        this.deliverySum = null;
        this.discountSum = null;
    }

    /**
     * Stores each argument as given, including the item collection itself. Later changes the
     * caller makes to that collection show through getOrderItems().
     */
    public AssignDeliveryToTerminalRequest(boolean isCourierDelivery,
                                           @Nullable Address deliveryAddress,
                                           @org.jetbrains.annotations.NotNull String deliveryDate,
                                           @org.jetbrains.annotations.NotNull Collection<OrderItem> orderItems,
                                           @org.jetbrains.annotations.NotNull BigDecimal deliverySum,
                                           @org.jetbrains.annotations.NotNull BigDecimal discountSum,
                                           boolean forVerifying,
                                           @Nullable Guid selectedDeliveryTerminalId) {
        this.isCourierDelivery = isCourierDelivery;
        this.deliveryAddress = deliveryAddress;
        this.deliveryDate = deliveryDate;
        this.orderItems = orderItems;
        this.deliverySum = deliverySum;
        this.discountSum = discountSum;
        this.forVerifying = forVerifying;
        this.selectedDeliveryTerminalId = selectedDeliveryTerminalId;
    }

    public boolean isCourierDelivery() {
        return isCourierDelivery;
    }

    public void setCourierDelivery(boolean courierDelivery) {
        isCourierDelivery = courierDelivery;
    }

    @Nullable
    public Address getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(@Nullable Address deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    @org.jetbrains.annotations.NotNull
    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(@org.jetbrains.annotations.NotNull String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<OrderItem> getOrderItems() {
        return orderItems;
    }

    public void setOrderItems(@org.jetbrains.annotations.NotNull Collection<OrderItem> orderItems) {
        this.orderItems = orderItems;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDeliverySum() {
        return deliverySum;
    }

    public void setDeliverySum(@org.jetbrains.annotations.NotNull BigDecimal deliverySum) {
        this.deliverySum = deliverySum;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDiscountSum() {
        return discountSum;
    }

    public void setDiscountSum(@org.jetbrains.annotations.NotNull BigDecimal discountSum) {
        this.discountSum = discountSum;
    }

    public boolean isForVerifying() {
        return forVerifying;
    }

    public void setForVerifying(boolean forVerifying) {
        this.forVerifying = forVerifying;
    }

    @Nullable
    public Guid getSelectedDeliveryTerminalId() {
        return selectedDeliveryTerminalId;
    }

    public void setSelectedDeliveryTerminalId(@Nullable Guid selectedDeliveryTerminalId) {
        this.selectedDeliveryTerminalId = selectedDeliveryTerminalId;
    }
}
