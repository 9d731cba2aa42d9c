package resto.config;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Опция для настройки момента времени когда печатать служебный чек.
 */
@DataClassEntityField
public enum DeliveryServicePrintTimeOption implements LocalizableName {

    AUTOMATICALLY("Автоматически"),

    /**
     * The service receipt prints only when the Cook button is pressed.
     */
    AT_DELIVERY_SERVICE_PRINT("Вручную по нажатию кнопки Готовить");

    DeliveryServicePrintTimeOption(String name) {
    }
}
