/*
 * Lists the kinds of card operation, gives each a display name and marks which kinds involve
 * money.
 */
package resto.front.card_processing;

import java.util.HashMap;
import java.util.Map;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum CardTransactionType {

    ACTIVATION,
    WRITEOFF,
    BLOCK,
    UNBLOCK,
    CANCEL,
    REPLENISHMENT,
    STORNO,
    AUTH,
    CANCELAUTH;

    /**
     * Filled once in the static block, with a label for each of the nine constants.
     */
    private final static Map<CardTransactionType, String> FRIENDLY_NAMES;

    static {
        FRIENDLY_NAMES = new HashMap<>();
        FRIENDLY_NAMES.put(ACTIVATION, "АКТИВАЦИЯ");
        FRIENDLY_NAMES.put(WRITEOFF, "ОПЛАТА");
        FRIENDLY_NAMES.put(BLOCK, "БЛОКИРОВКА");
        FRIENDLY_NAMES.put(UNBLOCK, "РАЗБЛОКИРОВКА");
        FRIENDLY_NAMES.put(CANCEL, "АВАРИЙНАЯ ОТМЕНА");
        FRIENDLY_NAMES.put(REPLENISHMENT, "ПОПОЛНЕНИЕ");
        FRIENDLY_NAMES.put(STORNO, "ВОЗВРАТ");
        FRIENDLY_NAMES.put(AUTH, "АВТОРИЗАЦИЯ");
        FRIENDLY_NAMES.put(CANCELAUTH, "ВОЗВРАТ АВТОРИЗАЦИЯ");
    }

    public static String getFriendlyName(CardTransactionType type) {
        String name = FRIENDLY_NAMES.get(type);
        // A type without a map entry falls back to its constant name; a null type throws
        // NullPointerException at toString.
        return name != null ? name : type.toString();
    }

	/**
	 * Признак того, что транзакция работает с финансами
	 */
	public static boolean isFinanceTransaction(CardTransactionType type) {
		// Only BLOCK and UNBLOCK are non-financial; CANCEL or AUTH, for example, return true, and
		// so does null.
		return type != BLOCK && type != UNBLOCK;
	}
}
