/*
 * Back-compatibility processor for the single permission CAN_VIEW_AND_EDIT_PREPAY. The constructor
 * is protected, and the permission set is one static EnumSet shared by every instance.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanViewAndEditPrepayCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    protected PermissionCanViewAndEditPrepayCompatibilityProcessor(@NotNull EntityManager em) {
        super(em,
                "AddPermission CanViewAndEditPrepay",
                NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass change id unchanged.
        return super.getChangeId();
    }

    /**
     * Set during static initialisation, so it is non-null by the time the constructor above passes
     * it on.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_VIEW_AND_EDIT_PREPAY);

}
