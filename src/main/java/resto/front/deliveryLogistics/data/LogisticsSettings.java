/*
 * Carries the settings the logistics service receives with each request. These are the courier
 * weight limit, storage address, unloading time, exceedance strategy id, client id and whether
 * predicted times are used. The converter builds it from the stored front-side settings class of
 * the same simple name. It turns minutes into a Joda Period and the strategy enum into its integer
 * id. It sets the storage address to the terminal for batch requests, or to the order's address
 * for come-back-time requests.
 */
package resto.front.deliveryLogistics.data;

import org.jetbrains.annotations.Nullable;
import org.joda.time.Period;

/**
 * Содержит настройки для логистического сервиса.
 */
public class LogisticsSettings {
    /**
     * Максимальный вес, который может нести курьер.
     */
    private double maxCourierWeight;

    /**
     * Адрес склада (ресторана).
     */
    @Nullable
    private LogisticsAddress storageAddress;

    /**
     * Время, которое курьеру требуется для доставки (встреча у двери, разгрузка и прочее).
     */
    @Nullable
    private Period orderUnloadingTime;

    /**
     * Идентификатор стратегии распределения заказов между курьерами при превышении ограничений.
     */
    private int exceedingStrategy;

    /**
     * Идентификатор клиента.
     */
    @Nullable
    private String clientId;

    /**
     * Будет ли использоваться предсказанное время доставки.
     */
    private boolean usePredictedTime;

    /**
     * Leaves the weight at 0, the strategy id at 0, usePredictedTime false and every reference
     * null until the setters run.
     */
    public LogisticsSettings() {
    }

    /**
     * Assigns each argument as given; the address and period are stored by reference.
     */
    public LogisticsSettings(double maxCourierWeight, @Nullable LogisticsAddress storageAddress,
                             @Nullable Period orderUnloadingTime, int exceedingStrategy, @Nullable String clientId,
                             boolean usePredictedTime) {
        this.maxCourierWeight = maxCourierWeight;
        this.storageAddress = storageAddress;
        this.orderUnloadingTime = orderUnloadingTime;
        this.exceedingStrategy = exceedingStrategy;
        this.clientId = clientId;
        this.usePredictedTime = usePredictedTime;
    }

    public double getMaxCourierWeight() {
        return maxCourierWeight;
    }

    public void setMaxCourierWeight(double maxCourierWeight) {
        this.maxCourierWeight = maxCourierWeight;
    }

    /**
     * Null when never set; the converter always sets it from the stored minutes.
     */
    @Nullable
    public Period getOrderUnloadingTime() {
        return orderUnloadingTime;
    }

    public void setOrderUnloadingTime(@Nullable Period orderUnloadingTime) {
        this.orderUnloadingTime = orderUnloadingTime;
    }

    @Nullable
    public LogisticsAddress getStorageAddress() {
        return storageAddress;
    }

    public void setStorageAddress(@Nullable LogisticsAddress storageAddress) {
        this.storageAddress = storageAddress;
    }

    /**
     * Integer id taken from the stored strategy enum's getId, not the enum itself.
     */
    public int getExceedingStrategy() {
        return exceedingStrategy;
    }

    public void setExceedingStrategy(int exceedingStrategy) {
        this.exceedingStrategy = exceedingStrategy;
    }

    @Nullable
    public String getClientId() {
        return clientId;
    }

    public void setClientId(@Nullable String clientId) {
        this.clientId = clientId;
    }

    public boolean isUsePredictedTime() {
        return usePredictedTime;
    }

    public void setUsePredictedTime(boolean usePredictedTime) {
        this.usePredictedTime = usePredictedTime;
    }
}
