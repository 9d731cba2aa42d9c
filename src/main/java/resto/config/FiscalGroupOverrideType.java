/*
 * Lists the ways fiscal grouping can be overridden, each carrying two flags and a display string.
 * The flags record whether the mode needs several cash registers and whether an order must be
 * split between them.
 */
package resto.config;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum FiscalGroupOverrideType implements LocalizableName {

    /**
     * The constructor arguments are, in order: the multi-register flag, the order-splitting flag
     * and the display string. UNSPECIFIED clears both flags.
     */
    UNSPECIFIED(false, false, "Не задано"),
    ORDER_TYPE(true, false, "По типу заказа"),
    COOKING_PLACE_TYPE(true, true, "По типу места приготовления");

    private boolean multiCashRegisterConfiguration = false;
    private boolean needSplitOrderBetweenCashRegisters = false;

    FiscalGroupOverrideType(boolean multiCashRegisterConfiguration, boolean needSplitOrderBetweenCashRegisters, String name) {
        this.multiCashRegisterConfiguration = multiCashRegisterConfiguration;
        this.needSplitOrderBetweenCashRegisters = needSplitOrderBetweenCashRegisters;
    }
}
