/*
 * Package-private back-compatibility processor for the single permission
 * DELIVERY_CANCEL_DELIVERY_ORDER. It has no getChangeId override and relies on the inherited
 * method.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class PermissionCancelDeliveryOrderCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    public PermissionCancelDeliveryOrderCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission DELIVERY_CANCEL_DELIVERY_ORDER", NEW_PERMISSIONS);
    }

    /**
     * Built during static initialisation, so it is non-null when the constructor passes it on.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS =
            EnumSet.of(Permission.DELIVERY_CANCEL_DELIVERY_ORDER);
}
