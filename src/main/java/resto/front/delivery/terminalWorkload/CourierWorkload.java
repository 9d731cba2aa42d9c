package resto.front.delivery.terminalWorkload;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.front.User;

/**
 * Workload of one courier: the courier and the number of deliveries assigned. The empty
 * constructor leaves the courier null and the count at zero until the setters fill them.
 */
@DataClass
public class CourierWorkload {

    /**
     * курьер
     */
    @NotNull
    private User courier;

    /**
     * количество назначенных доставок
     */
    private int deliveriesCount;

    /**
     * Создание объекта о загрузке курьера
     *
     * @param courier            курьер
     * @param deliveriesCount   количество назначенных доставок
     */
    public CourierWorkload(@NotNull User courier, int deliveriesCount) {
        this.courier = courier;
        this.deliveriesCount = deliveriesCount;
    }

    /**
     * Создание пустого объекта
     */
    public CourierWorkload() {
        // do nothing
    }

    /**
     * Возвращает курьера
     *
     * @return объект курьера
     */
    public @NotNull User getCourier() {
        // isPersonalSessionOpened calls equals on this value, so it must be set before the object
        // is placed in a terminal workload.
        return courier;
    }

    /**
     * Сохраняет курьера
     *
     * @param courier   курьер
     */
    public void setCourier(@NotNull User courier) {
        this.courier = courier;
    }

    /**
     * Возвращает количество назначенных доставок курьеру
     *
     * @return количество назначенных доставок курьеру
     */
    public int getDeliveriesCount() {
        return deliveriesCount;
    }

    /**
     * Сохраняет количество назначенных доставок курьеру
     *
     * @param deliveriesCount   количество назначенных доставок курьеру
     */
    public void setDeliveriesCount(int deliveriesCount) {
        this.deliveriesCount = deliveriesCount;
    }
}
