/*
 * Enumerates license restriction ids, each paired with the class its threshold is expected to
 * have, and resolves raw ids back to constants.
 */
package resto.licensing;

import java.util.Date;

import resto.db.DataClass;

/**
 * Идентификаторы лицензионных ограничений.
 */
@DataClass(convert = false)
public enum RestrictionId {
    UNKNOWN(-1, Void.class),
    /**
     * Максимальное количество подключений.
     * Описывается целым числом
     * (тип Integer).
     */
    MAX_CONNECTIONS(0, Integer.class),
    /**
     * Дата истечения срока действия лицензии.
     * Описывается датой (тип Date).
     */
    EXPIRE_DATE(1, Date.class),
    CONNECTIONS_AND_EXPIRATIONS(2, ConnectionsAndExpirations.class),
    EDITION(1000, String.class),
    DEMO(1100, Void.class),
    MAX_REVENUE_FOR_DEMO(1101, Integer.class),
    CHECK_REVENUE_PERIOD_FOR_DEMO(1102, Integer.class);

    private final int value;
    /**
     * Stored as a raw Class; nothing here checks a Restriction's threshold against it, and UNKNOWN
     * and DEMO carry Void.class.
     */
    private final Class restrictionClass;

    RestrictionId(int value, Class restrictionClass) {
        this.value = value;
        this.restrictionClass = restrictionClass;
    }

    public int getValue() {
        return value;
    }

    public Class getRestrictionClass() {
        return restrictionClass;
    }

    /**
     * Linear scan like ModuleId.fromValue: fromValue(1000) gives EDITION, and an unlisted id such
     * as 3 gives UNKNOWN.
     */
    public static RestrictionId fromValue(int id) {
        for (final RestrictionId restrictionId : RestrictionId.values()) {
            if (restrictionId.getValue() == id)
                return restrictionId;
        }
        return RestrictionId.UNKNOWN;
    }
}
