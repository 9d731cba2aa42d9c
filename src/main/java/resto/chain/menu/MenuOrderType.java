package resto.chain.menu;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

/**
 * Тип заказа в файле загрузки цен при перемещении.
 */
@DataClass
public enum MenuOrderType implements LocalizableName {
    /**
     * Измененные
     */
    CHANGED("Измененные"),

    /**
     * Добавленные
     */
    ADDED("Добавленные"),

    /**
     * Удаленные
     */
    DELETED("Удаленные");

    /**
     * The name argument is discarded; the constant itself keeps no text.
     */
    MenuOrderType(String name) {
    }
}
