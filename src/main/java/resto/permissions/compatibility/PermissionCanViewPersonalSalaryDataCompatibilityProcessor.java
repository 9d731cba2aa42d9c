/*
 * Back-compatibility processor for the single permission CAN_VIEW_PERSONAL_SALARY_DATA. The
 * constructor passes the EntityManager, a fixed label and a static one-element set to the
 * superclass.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanViewPersonalSalaryDataCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanViewPersonalSalaryDataCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_VIEW_PERSONAL_SALARY_DATA", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass change id unchanged.
        return super.getChangeId();
    }

    /**
     * Static, so it is built at class initialisation before the constructor, which sits above it,
     * can read it.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_VIEW_PERSONAL_SALARY_DATA);
}
