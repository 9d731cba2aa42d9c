/*
 * Passes the base class a one-permission set for CAN_ACCESS_SYNCHRO_MONITOR together with its name
 * string; getChangeId simply returns the inherited value.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanAccessSynchroMonitorProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanAccessSynchroMonitorProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanAccessSynchroMonitor", NEW_PERMISSIONS);
    }

    @Override
    @NotNull
    public String getChangeId() {
        return super.getChangeId();
    }

    /**
     * Built once per class and handed to the superclass by every instance.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_ACCESS_SYNCHRO_MONITOR);
}
