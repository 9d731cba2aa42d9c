/*
 * Describes one stop on a route: the order delivered there, the planned time and an optional
 * delivery window given by start and end dates. Every Date passed in through the constructor or a
 * setter goes through DateUtils.copyDate before it is stored, while the getters return the stored
 * instances.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Date;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.DateUtils;

@DataClass
public class LegDto {
    /**
     * Marked NotNull for both Hibernate Validator and static analysis. The no-arg constructor
     * leaves orderId and time null until their setters run.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid orderId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date time;

    @Nullable
    private Date deliveryIntervalEnd;

    @Nullable
    private Date deliveryIntervalStart;

    public LegDto() {
    }

    /**
     * Takes deliveryIntervalEnd before deliveryIntervalStart, the reverse of the setter and getter
     * order. Both are Date, so swapped arguments compile and silently invert the window.
     */
    public LegDto(@org.jetbrains.annotations.NotNull Guid orderId,
                  @org.jetbrains.annotations.NotNull Date time,
                  @Nullable Date deliveryIntervalEnd,
                  @Nullable Date deliveryIntervalStart) {
        this.orderId = orderId;
        this.time = DateUtils.copyDate(time);
        this.deliveryIntervalEnd = DateUtils.copyDate(deliveryIntervalEnd);
        this.deliveryIntervalStart = DateUtils.copyDate(deliveryIntervalStart);
    }

    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@org.jetbrains.annotations.NotNull Guid orderId) {
        this.orderId = orderId;
    }

    @org.jetbrains.annotations.NotNull
    public Date getTime() {
        return time;
    }

    public void setTime(@org.jetbrains.annotations.NotNull Date time) {
        this.time = DateUtils.copyDate(time);
    }

    @Nullable
    public Date getDeliveryIntervalStart() {
        return deliveryIntervalStart;
    }

    public void setDeliveryIntervalStart(@Nullable Date deliveryIntervalStart) {
        this.deliveryIntervalStart = DateUtils.copyDate(deliveryIntervalStart);
    }

    @Nullable
    public Date getDeliveryIntervalEnd() {
        return deliveryIntervalEnd;
    }

    public void setDeliveryIntervalEnd(@Nullable Date deliveryIntervalEnd) {
        this.deliveryIntervalEnd = DateUtils.copyDate(deliveryIntervalEnd);
    }
}
