/*
 * Registers CAN_EDIT_ANNOUNCEMENTS with the superclass under an id that names the permission in
 * camel case with a "Permission" suffix, rather than by the enum constant.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Процессор для обновления {@link resto.permissions.Permission#CAN_EDIT_ANNOUNCEMENTS}.
 */
public class PermissionCanEditAnnouncementsCompatibilityProcessor extends PermissionsBackCompatibilityProcessor  {
    /**
     * Forwards the EntityManager as given.
     */
    public PermissionCanEditAnnouncementsCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, CHANGE_ID, NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns exactly what the superclass returns.
        return super.getChangeId();
    }

    /**
     * Its format differs from the "AddPermission CONSTANT_NAME" ids used elsewhere, so it cannot
     * be rebuilt from the enum name.
     */
    private static final String CHANGE_ID = "AddPermissions CanEditAnnouncementsPermission";
    /**
     * Shared by all instances.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_EDIT_ANNOUNCEMENTS);
}
