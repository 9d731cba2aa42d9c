/*
 * Back-compatibility processor for the single permission CAN_VIEW_CLOSED_ORDERS_GUEST_INFO. The
 * constructor is public and forwards the EntityManager, a fixed label and a static one-element set
 * to the superclass.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanViewClosedOrdersGuestInfoCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanViewClosedOrdersGuestInfoCompatibilityProcessor(@NotNull EntityManager em) {
        super(em,
                "AddPermission CAN_VIEW_CLOSED_ORDERS_GUEST_INFO",
                NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass change id unchanged.
        return super.getChangeId();
    }

    /**
     * Static field initialised at class load, before any constructor call reads it.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_VIEW_CLOSED_ORDERS_GUEST_INFO);
}
