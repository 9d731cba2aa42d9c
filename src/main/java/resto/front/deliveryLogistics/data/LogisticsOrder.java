/*
 * Order as sent to the logistics service, filled only through setters and never read back here. It
 * holds the id, an optional address, an already assigned courier, a delivery window, a weight and
 * a predicted time. Nullable fields stay null when unset. weight is a primitive double and is 0
 * when unset.
 */
package resto.front.deliveryLogistics.data;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

/**
 * Заказ в запросе к сервису логистики.
 */
public class LogisticsOrder {
    /**
     * Has no nullability mark and no default, so it stays null until setId is called.
     */
    private Guid id;
    @Nullable private LogisticsAddress address;
    /** Курьер, уже назначенный на заказ */
    @Nullable private Guid courierId;
    /**
     * Start and end are set independently and either may be null. Nothing here checks that the
     * start comes before the end.
     */
    @Nullable private Date deliveryIntervalStart;
    @Nullable private Date deliveryIntervalEnd;
    private double weight;
    @Nullable private Date predictedTime;

    public void setId(Guid id) {
        this.id = id;
    }

    public void setAddress(@Nullable LogisticsAddress address) {
        this.address = address;
    }

    public void setCourierId(@Nullable Guid courierId) {
        this.courierId = courierId;
    }

    public void setDeliveryIntervalStart(@Nullable Date deliveryIntervalStart) {
        this.deliveryIntervalStart = deliveryIntervalStart;
    }

    public void setDeliveryIntervalEnd(@Nullable Date deliveryIntervalEnd) {
        this.deliveryIntervalEnd = deliveryIntervalEnd;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setPredictedTime(@Nullable Date predictedTime) {
        this.predictedTime = predictedTime;
    }
}
