package resto.config;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Режим сравнения адреса, указанного оператором в доставке
 * с адресом предъявленным клиентом.
 *
 */
@DataClassEntityField
public enum DeliveryConfirmationAddressComparsionMode implements LocalizableName {
    /**
     * Modes run from no comparison to building-level and then flat-level matching.
     */
    NO_COMPARSION,
    COMPARE_BUILDING,
    COMPARE_FLAT;
}
