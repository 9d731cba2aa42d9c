/*
 * Maps penalties and bonuses to their accounting transaction types and back from a boolean flag.
 * The static block fills the map once when the class loads, giving one entry for true and one for
 * false.
 */
package resto.back.employees;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Transient;

import resto.back.accounting.TransactionType;
import resto.db.DataClass;

@DataClass
public enum PenaltyOrBonus {
    PENALTY(true, TransactionType.PENALTY),
    BONUS(false, TransactionType.BONUS);

    PenaltyOrBonus(boolean isPenalty, TransactionType transType) {
        this.isPenalty = isPenalty;
        this.transactionType = transType;
    }

    private final boolean isPenalty;
    private final TransactionType transactionType;

    public boolean isPenalty() {
        return isPenalty;
    }

    /**
     * valueOf(true) gives PENALTY and valueOf(false) gives BONUS. Two constants sharing a flag
     * would let the later one replace the earlier one here.
     */
    @Transient
    private static final Map<Boolean, PenaltyOrBonus> BOOLEAN_VALUES_TO_TYPES = new HashMap<>(values().length);
    static {
        for (PenaltyOrBonus type : values()) {
            BOOLEAN_VALUES_TO_TYPES.put(type.isPenalty, type);
        }
    }

    public static PenaltyOrBonus valueOf(boolean booleanValue) {
        return BOOLEAN_VALUES_TO_TYPES.get(booleanValue);
    }

    public TransactionType toTransactionType() {
        return transactionType;
    }

}
