/*
 * Back-compatibility processor for the single permission CAN_STORN_CLOSED_ORDERS_AGAIN. The
 * constructor is protected, so only this package or subclasses can create it.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanStornClosedOrdersAgainCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    protected PermissionCanStornClosedOrdersAgainCompatibilityProcessor(@NotNull EntityManager em) {
        // Reads the static set, which is already built when the class is initialised, before any
        // instance exists.
        super(em, "AddPermission CAN_STORN_CLOSED_ORDERS_AGAIN", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass change id unchanged.
        return super.getChangeId();
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_STORN_CLOSED_ORDERS_AGAIN);
}
