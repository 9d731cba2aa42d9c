/*
 * Package-private processor that hands CAN_CLOSE_DELIVERY and its change id to
 * PermissionsBackCompatibilityProcessor; without a getChangeId override, the inherited method
 * answers directly.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Зависимость обратной совместимости для процессора, добавляющего разрешение
 * {@link resto.permissions.Permission#CAN_CLOSE_DELIVERY}.
 */
class PermissionCanCloseDeliveryCompatibilityProcessor extends  PermissionsBackCompatibilityProcessor {
    /**
     * Declared public, but because the class is package-private only code in
     * resto.permissions.compatibility can call it.
     */
    public PermissionCanCloseDeliveryCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, CHANGE_ID, NEW_PERMISSIONS);
    }

    private static final String CHANGE_ID = "AddPermission CAN_CLOSE_DELIVERY";
    /**
     * Shared by every instance of this class.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CLOSE_DELIVERY);
}
