/*
 * Acceptance outcome of a closed session, kept per item and folded into one for the whole
 * document.
 */
package resto.back.sales;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ClosedSessionStatus {
    /**
     * Не принято.
     */
    UNACCEPTED,
    /**
     * Принято.
     */
    ACCEPTED,
    /**
     * Есть предупреждения.
     */
    HASWARNINGS
}
