package resto.front.card_processing.plastek;

import resto.db.DataClassEntityField;

/**
 * Настройки драйвера Plastek (базовые; настройки точек продаж - в {@link PlastekTerminalSettings}).
 */
@DataClassEntityField
public class PlastekSettings {
}
