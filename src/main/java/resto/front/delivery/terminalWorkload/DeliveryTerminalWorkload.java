package resto.front.delivery.terminalWorkload;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

/**
 * Класс с информацией о загрузке терминала доставки
 */
@DataClass
public class DeliveryTerminalWorkload {

    /**
     * коллекция с информацией о загрузке цехов приготовления
     */
    @NotNull
    private List<KitchenWorkload> kitchenWorkload = Lists.newArrayList();

    /**
     * коллекция с информацией о загрузке курьеров
     */
    @NotNull
    private List<CourierWorkload> courierWorkload = Lists.newArrayList();

    /**
     * количество свободных курьеров
     */
    private int couriersCount;

    /**
     * является ли текущий момент "часом пик"
     */
    private boolean isTimePeak;

    /**
     * Возвращает информацию о загрузке цехов
     *
     * @return информация о загрузке цехов
     */
    public @NotNull List<KitchenWorkload> getKitchenWorkload() {
        // Returns the stored list itself, so changes made through it show up in this object and in
        // every service lookup that shares it.
        return kitchenWorkload;
    }

    /**
     * Сохраняет информацию о загрузке цехов
     *
     * @param kitchenWorkload   информация о загрузке цехов
     */
    public void setKitchenWorkload(@NotNull List<KitchenWorkload> kitchenWorkload) {
        // Keeps the given list reference without copying it, so the caller's later changes to that
        // list are seen here.
        this.kitchenWorkload = kitchenWorkload;
    }

    /**
     * Возвращает информацию о загрузке курьеров
     *
     * @return информация о загрузке курьеров
     */
    public @NotNull List<CourierWorkload> getCourierWorkload() {
        return courierWorkload;
    }

    /**
     * Сохраняет информацию о загрузке курьеров
     *
     * @param courierWorkload   информация о загрузке курьеров
     */
    public void setCourierWorkload(@NotNull List<CourierWorkload> courierWorkload) {
        // Same sharing as above. This list is also what isPersonalSessionOpened scans to decide
        // whether a courier's session is open.
        this.courierWorkload = courierWorkload;
    }

    /**
     * Возвращает количество свободных курьеров
     *
     * @return количество свободных курьеров
     */
    public int getCouriersCount() {
        // Stored on its own; nothing here derives it from the size of the courier list.
        return couriersCount;
    }

    /**
     * Сохраняет количество свободных курьеров
     *
     * @param couriersCount количество свободных курьеров
     */
    public void setCouriersCount(int couriersCount) {
        this.couriersCount = couriersCount;
    }

    /**
     * Возвращает признак "часа пик" по данному терминалу
     *
     * @return признак "часа пик" по данному терминалу
     */
    public boolean isTimePeak() {
        return isTimePeak;
    }

    /**
     * Сохраняет признак "часа пик" по данному терминалу
     *
     * @param isTimePeak    признак "часа пик" по данному терминалу
     */
    public void setTimePeak(boolean isTimePeak) {
        this.isTimePeak = isTimePeak;
    }
}
