/*
 * Front-end view of a delivery order for logistics, with id, optional address, assigned courier,
 * promised delivery time, weight and predicted time, all read-only. It holds one delivery time
 * where LogisticsOrder holds a start and an end, so mapping between them cannot copy that field
 * one to one.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Date;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;

/**
 * Заказ доставки в запросе фронта к сервису логистики.
 */
@DataClass
public class OrderDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid id;

    @DefaultNull
    @Nullable
    private LogisticAddressDto address;

    /** Курьер, уже назначенный на заказ */
    @DefaultNull
    @Nullable
    private Guid courierId;

    /** Обещанное время доставки */
    @DefaultNull
    @Nullable
    private Date deliveryTime;

    /**
     * A primitive double, 0 when the client omits it.
     */
    private double weight;

    /**
     * Null when no prediction was sent.
     */
    @DefaultNull
    @Nullable
    private Date predictedTime;

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    @Nullable
    public LogisticAddressDto getAddress() {
        return address;
    }

    @Nullable
    public Guid getCourierId() {
        return courierId;
    }

    @Nullable
    public Date getDeliveryTime() {
        return deliveryTime;
    }

    public double getWeight() {
        return weight;
    }

    @Nullable
    public Date getPredictedTime() {
        return predictedTime;
    }
}
