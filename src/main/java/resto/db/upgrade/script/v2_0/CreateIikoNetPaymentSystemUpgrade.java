package resto.db.upgrade.script.v2_0;

import resto.db.Guid;

/**
 * Настройки iikoNet по умолчанию, созданные при обновлении до 2.0.
 */
public final class CreateIikoNetPaymentSystemUpgrade {

    /** Id настроек iikoNet по умолчанию. */
    public static final Guid IIKO_NET_SETTINGS_ID = Guid.named("IikoNetSettings");

    private CreateIikoNetPaymentSystemUpgrade() {
    }
}
