/*
 * Passes CAN_EDIT_FRANCHISE_MENU and a camel-case change id to
 * PermissionsBackCompatibilityProcessor along with an EntityManager; the class adds nothing but
 * these constants.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanEditFranchiseMenu extends PermissionsBackCompatibilityProcessor {
    /**
     * Forwards the EntityManager as given.
     */
    public PermissionCanEditFranchiseMenu(@NotNull EntityManager em) {
        super(em, CHANGE_ID, NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass value unchanged.
        return super.getChangeId();
    }

    private static final String CHANGE_ID = "AddPermissions CanEditFranchiseMenuPermission";
    /**
     * Shared by all instances.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_FRANCHISE_MENU);
}
