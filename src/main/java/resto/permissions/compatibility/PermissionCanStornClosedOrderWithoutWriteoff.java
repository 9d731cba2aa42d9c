/*
 * Back-compatibility processor that hands the superclass a one-element set with
 * CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF, a fixed label and the EntityManager.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanStornClosedOrderWithoutWriteoff extends PermissionsBackCompatibilityProcessor {
    protected PermissionCanStornClosedOrderWithoutWriteoff(@NotNull EntityManager em) {
        // The label string and the permission constant are separate arguments, so each must be
        // read as written.
        super(em,
                "AddPermission CanStornClosedOrderWithoutWriteoff",
                Collections.singleton(Permission.CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF)
        );
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass change id unchanged.
        return super.getChangeId();
    }
}
