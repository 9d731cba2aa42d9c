/*
 * Lists the Plastek card statuses. Each constant pairs a numeric code, returned by getValue, with
 * a display name, returned by getFriendlyName.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;

/**
 * Статус Plastek-карты.
 */
@DataClass
public enum PlastekCardStatus {

    /**
     * Codes run from 0 to 7 in declaration order, so each code equals the constant's ordinal.
     * Reordering or inserting constants breaks that match.
     */
    STATUS_NOT_REGISTERED(0, "Не зарегистрирована"),
    STATUS_ACTIVE(1, "Активна"),
    STATUS_STOPPED(2, "Приостановлена"),
    STATUS_CANCELED(3, "Отменена"),
    STATUS_REPLACED(4, "Заменена"),
    STATUS_OBSOLETE(5, "Устарела"),
    STATUS_BLOCKED(6, "Блокирована"),
    STATUS_AUTHORIZED(7, "Авторизована");

    /** Внутренний код. */
    private final int value;
    /** Отображаемое значение. */
    private final String friendlyName;

    private PlastekCardStatus(int value, String friendlyName) {
        this.value = value;
        this.friendlyName = friendlyName;
    }

    /** Код Plastek-статуса. */
    public int getValue() {
        return value;
    }

    /** Отображаемое название статуса. */
    public String getFriendlyName() {
        return friendlyName;
    }
}
