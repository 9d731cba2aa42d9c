package resto.front.deliveryLogistics.data;

import java.util.Date;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.utils.DateUtils;

/**
 * Определяет сколько времени потребуется курьеру для выполнения его маршрута до того момента,
 * как он сможет приступить к разгрузке заданного заказа на заданной конечной точке маршрута.
 */
public class Leg {

    /**
     * Id of the order whose unloading ends this leg.
     */
    @NotNull @org.jetbrains.annotations.NotNull private Guid orderId;

    /**
     * Время прибытия курьера на конечную точку его маршрута (там же время начала разгрузки).
     */
    @Nullable private Date time;

    /**
     * Конечное значение времени на разгрузку.
     */
    @Nullable private Date deliveryIntervalEnd;

    /**
     * Начальное значение времени на разгрузку.
     */
    @Nullable private Date deliveryIntervalStart;

    public Leg() {
    }

    /**
     * Note the argument order: end of interval comes before start.
     */
    public Leg(@org.jetbrains.annotations.NotNull Guid orderId, @Nullable Date time, @Nullable Date deliveryIntervalEnd, @Nullable Date deliveryIntervalStart) {
        this.orderId = orderId;
        // Each date is copied on entry, so callers may reuse their own Date objects.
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

    @Nullable
    public Date getTime() {
        // Returns the stored Date itself, so changes by the caller alter this leg.
        return time;
    }

    public void setTime(@Nullable Date time) {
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
