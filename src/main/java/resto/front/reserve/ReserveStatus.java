/*
 * Maps reserve statuses to integer ids and back. The static block fills the lookup map once, when
 * the enum class is initialized, and fails if two constants share an id.
 */
package resto.front.reserve;

import java.util.HashMap;
import java.util.Map;

import resto.RestoException;
import resto.db.DataClassEntityField;

/**
 * Статус брони
 */
@DataClassEntityField
public enum ReserveStatus {
    NEW(1), // новое
    EATING(2), // клиент сел за стол
    CLOSED(3); // бронь ушла

    private int id;

    private final static Map<Integer, ReserveStatus> id2status = new HashMap<>();

    static {
        // проверяем id на валидность
        for (ReserveStatus status : ReserveStatus.values()) {
            final int id = status.getId();
            if (id2status.containsKey(id)) {
                // A duplicate id would make byId ambiguous, so class initialization fails instead
                // of letting one constant overwrite the other.
                throw RestoException.format("Duplicate id: %s", id);
            } else {
                id2status.put(id, status);
            }
        }
    }

    ReserveStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns null for an id that no constant has; for example, byId(4) gives null.
     */
    public static ReserveStatus byId(int id) {
        return id2status.get(id);
    }
}
