package resto.front.delivery.terminalDeliveryDuration;

import resto.db.DataClass;

/**
 * Класс продолжительности доставки для терминала доставки
 */
@DataClass
public class TerminalDeliveryDuration {

    /**
     * Продолжительность доставки курьером
     */
    private Long courierDeliveryDurationInMinutes = null;
    /**
     * Продолжительность самовывоза
     */
    private Long selfServiceDeliveryDurationInMinutes = null;

    /**
     * Создание пустого объекта
     */
    public TerminalDeliveryDuration() {
        // do nothing
    }

    /**
     * Создание объекта с заданными полями
     *
     * @param courierDeliveryDurationInMinutes       продолжительность доставки курьером
     * @param selfServiceDeliveryDurationInMinutes   продолжительность самовывоза
     */
    public TerminalDeliveryDuration(Long courierDeliveryDurationInMinutes, Long selfServiceDeliveryDurationInMinutes) {
        // Either duration may be null; the service hands such nulls straight to its callers, so
        // null means no value was set for that kind of delivery.
        this.courierDeliveryDurationInMinutes = courierDeliveryDurationInMinutes;
        this.selfServiceDeliveryDurationInMinutes = selfServiceDeliveryDurationInMinutes;
    }

    /**
     * Возвращает значение продолжительности доставки курьером
     *
     * @return продолжительность доставки курьером
     */
    public Long getCourierDurationInMinutes() {
        // Null when the object came from the empty constructor or was given a null value.
        return courierDeliveryDurationInMinutes;
    }

    /**
     * Возвращает значение продолжительности самовывоза
     *
     * @return  продолжительность самовывоза
     */
    public Long getSelfServiceDurationInMinutes() {
        return selfServiceDeliveryDurationInMinutes;
    }
}
