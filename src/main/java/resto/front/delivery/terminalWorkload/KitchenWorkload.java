package resto.front.delivery.terminalWorkload;

import org.jetbrains.annotations.NotNull;

import resto.config.CookingPlaceType;
import resto.db.DataClass;

/**
 * Workload of one cooking place of a delivery terminal: its type, its load in minutes and its
 * number of cooks. The empty constructor leaves the type null and both numbers at zero until the
 * setters fill them.
 */
@DataClass
public class KitchenWorkload {

    /**
     * тип цеха
     */
    @NotNull
    private CookingPlaceType cookingPlaceType;

    /**
     * загрузка цеха в минутах
     */
    private int kitchenWorkloadInMinutes;

    /**
     * количество поваров цеха
     */
    private int cookCount;

    /**
     * Создание информации о загрузке цеха
     *
     * @param cookingPlaceType          тип цеха приготовления
     * @param kitchenWorkloadInMinutes   загрузка цеха в минутах
     * @param cookCount                 количество поваров цеха
     */
    public KitchenWorkload(@NotNull CookingPlaceType cookingPlaceType,
                           int kitchenWorkloadInMinutes, int cookCount) {
        this.cookingPlaceType = cookingPlaceType;
        // Minutes and cook count are taken as given, with no check for negative values or zero
        // cooks.
        this.kitchenWorkloadInMinutes = kitchenWorkloadInMinutes;
        this.cookCount = cookCount;
    }

    /**
     * Создание пустого объекта
     */
    public KitchenWorkload() {
        // do nothing
    }

    /**
     * Возвращает тип цеха
     *
     * @return тип цеха
     */
    public @NotNull CookingPlaceType getCookingPlaceType() {
        return cookingPlaceType;
    }

    /**
     * Сохраняет тип цеха
     *
     * @param cookingPlaceType  тип цеха
     */
    public void setCookingPlaceType(@NotNull CookingPlaceType cookingPlaceType) {
        this.cookingPlaceType = cookingPlaceType;
    }

    /**
     * Возвращает загрузку цеха
     *
     * @return загрузка цеха
     */
    public int getKitchenWorkloadInMinutes() {
        return kitchenWorkloadInMinutes;
    }

    /**
     * Сохраняет загрузку цеха
     *
     * @param kitchenWorkloadInMinutes   загрузка цеха в минутах
     */
    public void setKitchenWorkloadInMinutes(int kitchenWorkloadInMinutes) {
        this.kitchenWorkloadInMinutes = kitchenWorkloadInMinutes;
    }

    /**
     * Возвращает количество поваров в цехе
     *
     * @return количество поваров в цехе
     */
    public int getCookCount() {
        // Zero is a possible value, so code that divides the load by the cook count has to handle
        // it.
        return cookCount;
    }

    /**
     * Сохраняет количество поваров в цехе
     *
     * @param cookCount количество поваров в цехе
     */
    public void setCookCount(int cookCount) {
        this.cookCount = cookCount;
    }
}
