package resto.front.order.discount;

import org.jetbrains.annotations.Nullable;

import resto.front.card_processing.BaseCard;

/**
 * Скидочная карта.
 */
public interface BaseDiscountCard extends BaseCard {
    /**
     * @return Тип скидки, доступный по карте.
     */
    @Nullable
    DiscountType getDiscountType();

    /**
     * @return Владелец карты.
     */
    String getOwnerName();
}
