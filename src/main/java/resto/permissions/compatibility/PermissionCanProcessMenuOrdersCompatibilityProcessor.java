/*
 * Configures the inherited back-compatibility processor with CAN_PROCESS_MENU_ORDERS as its sole
 * permission and a fixed label.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanProcessMenuOrdersCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanProcessMenuOrdersCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanProcessMenuOrdersPermission", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Delegates straight to the superclass; no value is added or altered here.
        return super.getChangeId();
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_PROCESS_MENU_ORDERS);

}
