package resto.back.store;

import resto.db.DataClassEntityField;

/**
 * Расписание тарифа для продуктов-тарифов (почасовая оплата); хранится в продукте.
 */
@DataClassEntityField
public class RateSchedule {
}
