/*
 * Supplies a change id and a set holding only CAN_DELETE_CLOSED_ORDERS to
 * PermissionsBackCompatibilityProcessor, along with an EntityManager, adding no further behaviour.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanDeleteClosedOrdersProcessor extends PermissionsBackCompatibilityProcessor {
    /**
     * Forwards its argument and the static constants unchanged.
     */
    public PermissionCanDeleteClosedOrdersProcessor(@NotNull EntityManager em) {
        super(em, CHANGE_ID, NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Pure delegation to the superclass.
        return super.getChangeId();
    }

    private static final String CHANGE_ID = "AddPermissions CAN_DELETE_CLOSED_ORDERS";
    /**
     * Shared across all instances.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_DELETE_CLOSED_ORDERS);
}
