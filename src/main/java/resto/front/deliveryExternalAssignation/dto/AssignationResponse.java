/*
 * Reply to the client built from the external assignation service's answer, filled only through
 * setters. The allowed flag says whether delivery is possible. The other fields carry the
 * rejection cause, the duration, the terminal, an address id and coordinates, and every field
 * except the two primitives defaults to null.
 */
package resto.front.deliveryExternalAssignation.dto;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;

/**
 * Ответ внешнего сервиса назначения, передаваемый клиенту.
 */
@DataClass
public class AssignationResponse {
    /**
     * Defaults to false, so a response that is never filled reads as not allowed.
     */
    private boolean allowed;
    @DefaultNull @Nullable private String rejectCause;
    /**
     * A primitive long that stays 0 until set. The value is in minutes, so 90 means an hour and a
     * half.
     */
    private long deliveryDurationInMinutes;
    @DefaultNull @Nullable private Guid deliveryTerminalId;
    /**
     * The address identifier is a string, unlike the terminal id, which is a Guid.
     */
    @DefaultNull @Nullable private String addressId;
    @DefaultNull @Nullable private BigDecimal latitude;
    @DefaultNull @Nullable private BigDecimal longitude;

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public void setRejectCause(@Nullable String rejectCause) {
        this.rejectCause = rejectCause;
    }

    public void setDeliveryDurationInMinutes(long deliveryDurationInMinutes) {
        this.deliveryDurationInMinutes = deliveryDurationInMinutes;
    }

    public void setDeliveryTerminalId(@Nullable Guid deliveryTerminalId) {
        this.deliveryTerminalId = deliveryTerminalId;
    }

    public void setAddressId(@Nullable String addressId) {
        this.addressId = addressId;
    }

    public void setLatitude(@Nullable BigDecimal latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(@Nullable BigDecimal longitude) {
        this.longitude = longitude;
    }
}
