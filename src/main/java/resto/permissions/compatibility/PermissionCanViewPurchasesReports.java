/*
 * Back-compatibility processor for the single permission CAN_VIEW_PURCHASES_REPORTS. The
 * constructor forwards the EntityManager, a fixed label and a static set to the superclass.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanViewPurchasesReports extends PermissionsBackCompatibilityProcessor {

    public PermissionCanViewPurchasesReports(@NotNull EntityManager em) {
        super(em,
                "AddPermissions CanViewPurchasesReportsPermission",
                NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass change id unchanged.
        return super.getChangeId();
    }

    /**
     * Initialised at class load, so it is non-null before any instance passes it to the
     * superclass.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_VIEW_PURCHASES_REPORTS);
}
