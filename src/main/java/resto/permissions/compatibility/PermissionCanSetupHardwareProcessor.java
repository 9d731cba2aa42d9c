/*
 * Back-compatibility processor for the single permission CAN_SETUP_HARDWARE. The constructor
 * passes the EntityManager, a fixed label and that permission to the superclass.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanSetupHardwareProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanSetupHardwareProcessor(@NotNull EntityManager em) {
        // Collections.singleton gives an immutable one-element set, so any attempt to add to or
        // remove from it throws UnsupportedOperationException.
        super(em,
                "AddPermissions CanSetupHardware",
                Collections.singleton(Permission.CAN_SETUP_HARDWARE));
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass change id unchanged.
        return super.getChangeId();
    }
}
