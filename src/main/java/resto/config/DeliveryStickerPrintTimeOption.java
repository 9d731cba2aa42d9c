/*
 * Lists when a delivery sticker prints: never, together with the delivery bill, or together with
 * the service receipt.
 */
package resto.config;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Опция для настройки момента времени когда печатать стикер.
 */
@DataClassEntityField
public enum DeliveryStickerPrintTimeOption implements LocalizableName {

    NEVER("Не печатать"),

    AT_DELIVERY_BILL("При печати накладной"),

    AT_DELIVERY_SERVICE_PRINT("При печати сервисного чека");

    DeliveryStickerPrintTimeOption(String name) {
    }
}
