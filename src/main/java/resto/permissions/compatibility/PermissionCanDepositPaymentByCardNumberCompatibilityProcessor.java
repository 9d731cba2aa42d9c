/*
 * Package-private processor passing CAN_DEPOSIT_PAYMENT_BY_CARD_NUMBER and its change id to
 * PermissionsBackCompatibilityProcessor; it relies on the inherited getChangeId.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Процессор для обновления {@link Permission#CAN_DEPOSIT_PAYMENT_BY_CARD_NUMBER}.
 */
class PermissionCanDepositPaymentByCardNumberCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * Callable only from within this package, because the class is package-private.
     */
    public PermissionCanDepositPaymentByCardNumberCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, CHANGE_ID, NEW_PERMISSIONS);
    }

    private static final String CHANGE_ID = "AddPermission CAN_DEPOSIT_PAYMENT_BY_CARD_NUMBER";
    /**
     * A static set, so one instance is shared by every processor of this class.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_DEPOSIT_PAYMENT_BY_CARD_NUMBER);
}
