/*
 * Package-private back-compatibility processor for the single permission CAN_CHANGE_OPERATOR. Its
 * label is passed to the superclass and getChangeId is inherited.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class PermissionDeliveryCanChangeOperatorCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    public PermissionDeliveryCanChangeOperatorCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddDeliveryCanChangeOperatorPermission", NEW_PERMISSIONS);
    }

    /**
     * Static, so it is set at class initialisation before the constructor reads it.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS =
            EnumSet.of(Permission.CAN_CHANGE_OPERATOR);
}
