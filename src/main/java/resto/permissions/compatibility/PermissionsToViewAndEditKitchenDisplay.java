/*
 * Sets up the shared permission back-compatibility processor for viewing the kitchen display and
 * editing kitchen settings. getChangeId returns the id passed to the parent unchanged.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionsToViewAndEditKitchenDisplay extends PermissionsBackCompatibilityProcessor {

    /**
     * Protected, so outside this package only subclasses can call it.
     */
    protected PermissionsToViewAndEditKitchenDisplay(@NotNull EntityManager em) {
        super(em, "AddPermission CanViewAndEditKitchenDisplay", NEW_PERMISSIONS);
    }

    @Override
    public @NotNull String getChangeId() {
        return super.getChangeId();
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS
            = EnumSet.of(
            Permission.CAN_VIEW_KITCHEN_DISPLAY, Permission.CAN_EDIT_KITCHEN_SETTINGS
    );
}
