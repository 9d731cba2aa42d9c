/*
 * Gives the inherited back-compatibility processor the single permission
 * CAN_EDIT_SHARED_OLAP_REPORTS, plus a fixed label and the entity manager.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanEditSharedOlapReportsProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanEditSharedOlapReportsProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanEditSharedOlapReports", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return super.getChangeId();
    }

    /**
     * One-element EnumSet, initialised when the class loads so the constructor never sees it null.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_SHARED_OLAP_REPORTS);

}
