package resto.front.order.discount;

import resto.db.DataClassEntityField;

/**
 * Статус скидки на позицию заказа.
 */
@DataClassEntityField
public enum DiscountItemStatus {
    /**
     * Новая скидка
     * (Для механизма авторизации)
     */
    NEW,

    /**
     * Обработанная скидка в заказе (привязана к заказу)
     */
    PROCESSED
}
