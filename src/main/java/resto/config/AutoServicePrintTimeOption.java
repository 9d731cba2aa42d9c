/*
 * Enum of three options for when automatic service printing happens, stored as an entity data
 * field with localizable names.
 */
package resto.config;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum AutoServicePrintTimeOption implements LocalizableName {
    
    NEVER("Отключена"),
    
    BEFORE_PAY("При оплате"),
    
    AFTER_PAY("После оплаты");
    
    private AutoServicePrintTimeOption(String name) { }
    
}
