/*
 * Holds the outcome of assigning a delivery to a terminal: whether it was allowed, an optional
 * reject cause, and the delivery duration in minutes. It also holds an optional terminal id,
 * address id and coordinates. convertResponse reads every field through its getter to build the
 * outward response DTO. Except for the boolean and the long, every field may be null.
 */
package resto.front.deliveryExternalAssignation.data;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

public class AssignDeliveryToTerminalResponse {
    private boolean isAllowed;

    @Nullable
    private String rejectCause;

    /**
     * A plain count of minutes; nothing in this type stops it from being negative.
     */
    private long deliveryDurationInMinutes;

    @Nullable
    public Guid deliveryTerminalId;

    @Nullable
    public String addressId;

    /**
     * BigDecimal keeps a coordinate exactly as given, with no binary rounding. Latitude and
     * longitude are set separately, so one may be null while the other is not.
     */
    @Nullable
    private BigDecimal latitude;

    @Nullable
    private BigDecimal longitude;

    /**
     * With this constructor the response reads as not allowed, with a duration of 0 and every
     * nullable field null, until the setters run.
     */
    public AssignDeliveryToTerminalResponse() {
    }

    public AssignDeliveryToTerminalResponse(boolean isAllowed,
                                            @Nullable String rejectCause,
                                            long deliveryDurationInMinutes,
                                            @Nullable Guid deliveryTerminalId,
                                            @Nullable String addressId,
                                            @Nullable BigDecimal latitude,
                                            @Nullable BigDecimal longitude) {
        this.isAllowed = isAllowed;
        this.rejectCause = rejectCause;
        this.deliveryDurationInMinutes = deliveryDurationInMinutes;
        this.deliveryTerminalId = deliveryTerminalId;
        this.addressId = addressId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean isAllowed() {
        return isAllowed;
    }

    public void setAllowed(boolean allowed) {
        isAllowed = allowed;
    }

    @Nullable
    public String getRejectCause() {
        return rejectCause;
    }

    public void setRejectCause(@Nullable String rejectCause) {
        this.rejectCause = rejectCause;
    }

    public long getDeliveryDurationInMinutes() {
        return deliveryDurationInMinutes;
    }

    public void setDeliveryDurationInMinutes(long deliveryDurationInMinutes) {
        this.deliveryDurationInMinutes = deliveryDurationInMinutes;
    }

    @Nullable
    public Guid getDeliveryTerminalId() {
        return deliveryTerminalId;
    }

    public void setDeliveryTerminalId(@Nullable Guid deliveryTerminalId) {
        this.deliveryTerminalId = deliveryTerminalId;
    }

    @Nullable
    public String getAddressId() {
        return addressId;
    }

    public void setAddressId(@Nullable String addressId) {
        this.addressId = addressId;
    }

    @Nullable
    public BigDecimal getLatitude() {
        return latitude;
    }

    public void setLatitude(@Nullable BigDecimal latitude) {
        this.latitude = latitude;
    }

    @Nullable
    public BigDecimal getLongitude() {
        return longitude;
    }

    public void setLongitude(@Nullable BigDecimal longitude) {
        this.longitude = longitude;
    }
}
