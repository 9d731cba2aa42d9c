/*
 * Pairs the permission CAN_CONFIRM_WORK_AS_UNSCHEDULED with a change id and passes both, with an
 * EntityManager, to PermissionsBackCompatibilityProcessor.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanConfirmWorkAsUnscheduledCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    /**
     * Forwards its argument and the static constants unchanged.
     */
    public PermissionCanConfirmWorkAsUnscheduledCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, CHANGE_ID, NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return super.getChangeId();
    }

    /**
     * Uses the plural "AddPermissions" prefix and a camel-case name instead of the enum constant,
     * so this id cannot be derived from the permission name.
     */
    private static final String CHANGE_ID = "AddPermissions CanConfirmWorkAsUnscheduled";
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CONFIRM_WORK_AS_UNSCHEDULED);
}
