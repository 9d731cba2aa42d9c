package resto.chain.corporation;

import resto.db.DataClassEntityField;

/**
 * Кассовая система подразделения.
 */
@DataClassEntityField
public enum CashSystem {
    /** Собственная кассовая система сервера */
    IIKORMS
}
