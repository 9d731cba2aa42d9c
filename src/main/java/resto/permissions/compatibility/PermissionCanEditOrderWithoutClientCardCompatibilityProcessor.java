/*
 * Package-private processor that hands CAN_EDIT_ORDER_WITHOUT_CLIENT_CARD and a fixed label to the
 * inherited back-compatibility logic.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class PermissionCanEditOrderWithoutClientCardCompatibilityProcessor extends PermissionsBackCompatibilityProcessor
{
    public PermissionCanEditOrderWithoutClientCardCompatibilityProcessor(@NotNull EntityManager em)
    {
        // The label string is passed unchanged, and the permission set comes from the static field
        // that is initialised when the class loads.
        super(em, "AddPermission CAN_EDIT_ORDER_WITHOUT_CLIENT_CARD", NEW_PERMISSIONS);
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_ORDER_WITHOUT_CLIENT_CARD);
}
