/*
 * Adds five permissions in one back-compatibility step: order shipping and editing of processed
 * write-offs and incoming, outgoing and internal invoices. All five go to the superclass as a
 * single set under one label.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanShipAndCanEditProcessedCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    public PermissionCanShipAndCanEditProcessedCompatibilityProcessor(@NotNull EntityManager em) {
        super(em,
                "AddPermissions CanShipAndCanEditProcessedPermissions",
                NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass change id unchanged, shared by all five permissions.
        return super.getChangeId();
    }

    /**
     * Built during static initialisation, before the constructor can read it; an EnumSet keeps the
     * constants in enum declaration order, not listing order.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS =
            EnumSet.of(Permission.CAN_SHIP_ORDERS,
                   Permission.CAN_EDIT_PROCESSED_WRITEOFFS,
                   Permission.CAN_EDIT_PROCESSED_INCOMING_INVOICES,
                   Permission.CAN_EDIT_PROCESSED_OUTGOING_INVOICES,
                   Permission.CAN_EDIT_PROCESSED_INTERNAL_INVOICES);
}
