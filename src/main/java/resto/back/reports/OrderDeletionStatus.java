/*
 * Enum giving an order's deletion state, where each constant carries a fixed boolean exposed
 * through MappedBoolean: false for NOT_DELETED, true for DELETED; NOT_DELETED is also the value
 * named in the OlapNullToDefault annotation.
 */
package resto.back.reports;

import resto.back.sales.dao.OlapNullToDefault;
import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
@OlapNullToDefault("NOT_DELETED")
public enum OrderDeletionStatus implements LocalizableName, MappedBoolean {
    /**
     * Заказ не был удален.
     */
    NOT_DELETED("Заказ не удален", false),
    /**
     * Заказ был удален.
     */
    DELETED("Заказ удален", true);

    private final boolean mappedBoolean;

    OrderDeletionStatus(String name, boolean mappedBoolean) {
        this.mappedBoolean = mappedBoolean;
    }

    @Override
    public boolean getMappedBoolean() {
        return mappedBoolean;
    }
}
