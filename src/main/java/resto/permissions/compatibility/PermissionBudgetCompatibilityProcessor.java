/*
 * Publicly constructible compatibility step that passes the base class its name string and three
 * budget permissions, for editing, changing status and viewing; getChangeId returns the inherited
 * value unchanged.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionBudgetCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    public PermissionBudgetCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanViewOrEditBudgetPermissions", NEW_PERMISSIONS);
    }

    @Override
    @NotNull
    public String getChangeId() {
        return super.getChangeId();
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_BUDGET,
            Permission.CAN_EDIT_STATUS_BUDGET, Permission.CAN_VIEW_BUDGET);
}
