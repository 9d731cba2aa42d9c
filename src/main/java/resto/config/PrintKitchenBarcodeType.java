/*
 * Lists when kitchen barcodes are printed: never, per dish, or per cheque, stored as an entity
 * field.
 */
package resto.config;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum PrintKitchenBarcodeType implements LocalizableName {

    NEVER("Не печатать"),
    PER_DISH("Печатать по блюдам"),
    PER_CHEQUE("Печатать на чек");

    PrintKitchenBarcodeType(String text) {
    }
}
