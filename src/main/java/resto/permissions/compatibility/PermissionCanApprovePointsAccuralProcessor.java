/*
 * Package-private compatibility step that passes the base class the CAN_APPROVE_POINTS_ACCURAL
 * permission; it overrides nothing, so getChangeId is the inherited one.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class PermissionCanApprovePointsAccuralProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanApprovePointsAccuralProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_APPROVE_POINTS_ACCURAL", NEW_PERMISSIONS);
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_APPROVE_POINTS_ACCURAL);
}
