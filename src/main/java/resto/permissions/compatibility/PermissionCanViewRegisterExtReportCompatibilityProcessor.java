/*
 * Back-compatibility processor for the single permission CAN_VIEW_REGISTER_EXT_REPORT. The
 * constructor forwards the EntityManager, a fixed label and a static one-element EnumSet to the
 * superclass.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanViewRegisterExtReportCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanViewRegisterExtReportCompatibilityProcessor(@NotNull EntityManager em) {
        super(em,
                "AddPermission CAN_VIEW_REGISTER_EXT_REPORT",
                NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass change id unchanged.
        return super.getChangeId();
    }

    /**
     * Static, so it is built at class initialisation, before the constructor above reads it.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_VIEW_REGISTER_EXT_REPORT);
}
