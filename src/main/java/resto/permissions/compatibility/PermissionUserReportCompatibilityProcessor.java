/*
 * Sets up the shared permission back-compatibility processor for the two user report permissions.
 * getChangeId only delegates to the parent, which returns the id given to super here.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionUserReportCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    public PermissionUserReportCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanViewOrEditUserReports", NEW_PERMISSIONS);
    }

    /**
     * Non-empty, as the parent constructor requires.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_USER_REPORTS, Permission.CAN_VIEW_USER_REPORTS);

    @Override
    public @NotNull String getChangeId() {
        return super.getChangeId();
    }
}
