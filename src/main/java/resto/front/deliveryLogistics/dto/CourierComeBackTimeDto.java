/*
 * Describes, for one courier and the order they carry, when the courier is expected back, along
 * with any error text and RequestErrorType. error and errorType are private and reached only
 * through accessors. courierId, orderId and comeBackTime are public fields, so they can also be
 * written directly, bypassing the setters.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.front.deliveryLogistics.data.RequestErrorType;
import resto.utils.DateUtils;

@DataClass
public class CourierComeBackTimeDto {
    @Nullable
    private String error;

    private RequestErrorType errorType;

    @NotNull
    public Guid courierId;

    @NotNull
    public Guid orderId;

    @Nullable
    public Date comeBackTime;

    public CourierComeBackTimeDto() {
    }

    public CourierComeBackTimeDto(@Nullable String error, RequestErrorType errorType, @NotNull Guid courierId, @NotNull Guid orderId, @Nullable Date comeBackTime) {
        this.error = error;
        this.errorType = errorType;
        this.courierId = courierId;
        this.orderId = orderId;
        this.comeBackTime = comeBackTime;
    }

    @Nullable
    public String getError() {
        return error;
    }

    public void setError(@Nullable String error) {
        this.error = error;
    }

    public RequestErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(RequestErrorType errorType) {
        this.errorType = errorType;
    }

    @NotNull
    public Guid getCourierId() {
        return courierId;
    }

    public void setCourierId(@NotNull Guid courierId) {
        this.courierId = courierId;
    }

    @Nullable
    public Date getComeBackTime() {
        return comeBackTime;
    }

    /**
     * Stores the result of DateUtils.copyDate rather than the argument itself. The constructor and
     * a direct write to the public field assign the Date as given, and the getter returns whatever
     * instance is stored.
     */
    public void setComeBackTime(@Nullable Date comeBackTime) {
        this.comeBackTime = DateUtils.copyDate(comeBackTime);
    }

    @NotNull
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@NotNull Guid orderId) {
        this.orderId = orderId;
    }
}
