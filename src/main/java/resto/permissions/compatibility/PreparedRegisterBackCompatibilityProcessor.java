/*
 * Sets up the shared permission back-compatibility processor for the three prepared register
 * permissions: create, realization and view. The change id is "PreparedRegisterPermissions".
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class PreparedRegisterBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_ACCESS_PREPAREDREGISTER_CREATE,
            Permission.CAN_ACCESS_PREPAREDREGISTER_REALIZATION,
            Permission.CAN_ACCESS_PREPAREDREGISTER_VIEW
    );

    PreparedRegisterBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "PreparedRegisterPermissions", NEW_PERMISSIONS);
    }
}
