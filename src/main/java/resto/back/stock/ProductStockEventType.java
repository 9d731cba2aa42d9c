package resto.back.stock;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Тип события
 *
 * @see resto.back.stock.ProductStockEvent
 */
@DataClassEntityField
public enum ProductStockEventType implements LocalizableName {
    /** Приготовление новых блюд */
    COOK("приготовление"),
    /** Списание */
    WROFF("списание"),
    /** Продажа просроченных блюд */
    EXPIRE("продажа просроченных блюд"),
    /**
     * The lone semicolon closes the constant list, so constants can be added above it without
     * editing other lines.
     */
    ;

    /**
     * The Russian name argument is ignored and is not stored in any field.
     */
    ProductStockEventType(String name) {
    }

}
