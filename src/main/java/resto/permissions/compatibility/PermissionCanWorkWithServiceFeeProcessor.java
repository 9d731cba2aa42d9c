/*
 * Package-private back-compatibility processor for the single permission
 * CAN_WORK_WITH_SERVICE_FEE. It does not override getChangeId, so the change id is the inherited
 * one.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class PermissionCanWorkWithServiceFeeProcessor extends PermissionsBackCompatibilityProcessor {
    public PermissionCanWorkWithServiceFeeProcessor(@NotNull EntityManager em) {
        super(em,
                "AddPermissions CanWorkWithServiceFeePermission",
                NEW_PERMISSIONS);
    }

    /**
     * Static field initialised at class load, before the constructor reads it.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_WORK_WITH_SERVICE_FEE);
}
