/*
 * Back-compatibility processor for the single permission CAN_UNSEAL_BOTTLE. The EntityManager, a
 * fixed label and a one-element set go straight to the superclass constructor.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanUnsealBottleProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanUnsealBottleProcessor(@NotNull EntityManager em) {
        super(em,
                "AddPermissions CanUnsealTarePermission",
                NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass value; the override only adds the @NotNull annotation.
        return super.getChangeId();
    }

    /**
     * Static, so it is initialised at class load before the constructor reads it, despite sitting
     * lower in the file.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_UNSEAL_BOTTLE);
}
