package resto.config;

import resto.db.DataClassEntityField;

/**
 * Способ формирования номера доставки.
 */
@DataClassEntityField
public enum DeliveryNumberGenerationOption {
    /** Случайный номер */
    RANDOM
}
