/*
 * Supplies the permission CAN_CONFIRM_DELIVERY and a fixed change id to the inherited processing;
 * as a package-private class it is visible only inside resto.permissions.compatibility.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Зависимость обратной совместимости для процессора, добавляющего разрешение
 * {@link resto.permissions.Permission#CAN_CONFIRM_DELIVERY}.
 */
class PermissionCanConfirmDeliveryCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    /**
     * Forwards the EntityManager along with the two static constants, which class initialisation
     * sets before any instance exists.
     */
    public PermissionCanConfirmDeliveryCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, CHANGE_ID, NEW_PERMISSIONS);
    }

    /**
     * The text after the prefix matches the name of the enum constant in NEW_PERMISSIONS.
     */
    private static final String CHANGE_ID = "AddPermission CAN_CONFIRM_DELIVERY";
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CONFIRM_DELIVERY);
}
