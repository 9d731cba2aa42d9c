/*
 * Carries an error report for one order: the order's Guid, a message text and an OrderErrorType
 * category. It is filled either through the three-argument constructor or through the no-argument
 * constructor and setters.
 */
package resto.front.deliveryLogistics.dto;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.front.deliveryLogistics.data.OrderErrorType;

@DataClass
public class OrderErrorDto {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid orderId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String error;

    /**
     * Has no nullness annotation, so null is accepted here and by its accessors.
     */
    private OrderErrorType errorType;

    /**
     * Leaves all three fields null until setters run.
     */
    public OrderErrorDto() {
    }

    /**
     * The order id must be non-null, while the message may be passed as null.
     */
    public OrderErrorDto(@org.jetbrains.annotations.NotNull Guid orderId, @Nullable String error, OrderErrorType errorType) {
        this.orderId = orderId;
        this.error = error;
        this.errorType = errorType;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@org.jetbrains.annotations.NotNull Guid orderId) {
        this.orderId = orderId;
    }

    @Nullable
    public String getError() {
        return error;
    }

    public void setError(@Nullable String error) {
        this.error = error;
    }

    public OrderErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(OrderErrorType errorType) {
        this.errorType = errorType;
    }
}
