package resto.devices;

import resto.db.DataClassEntityField;

/**
 * Статусы подключения ККМ.
 */
@DataClassEntityField
public enum CashRegisterConnectingStatus {
    /** Подключена. */
    CONNECTED,
    /** Ожидание подключения. */
    WAIT_CONNECTING,
    /** Отключена. */
    DISCONNECTED,
    /** Ожидание отключения. */
    WAIT_DISCONNECTION
}
