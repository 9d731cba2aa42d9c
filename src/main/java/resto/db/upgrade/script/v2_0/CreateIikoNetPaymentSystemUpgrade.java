package resto.db.upgrade.script.v2_0;

import resto.db.Guid;

/**
 * Настройки платёжной системы облачного сервиса по умолчанию, созданные при обновлении до 2.0.
 */
public final class CreateIikoNetPaymentSystemUpgrade {

    /** Id настроек платёжной системы облачного сервиса по умолчанию. */
    public static final Guid IIKO_NET_SETTINGS_ID = Guid.named("CloudPaymentSystemSettings");

    /**
     * Holder for the constant only; no instances.
     */
    private CreateIikoNetPaymentSystemUpgrade() {
    }
}
