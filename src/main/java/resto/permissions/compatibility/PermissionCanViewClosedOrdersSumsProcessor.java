/*
 * Back-compatibility processor for the single permission CAN_VIEW_CLOSED_ORDERS_SUMS. The
 * permission is wrapped inline in an immutable singleton set.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanViewClosedOrdersSumsProcessor extends PermissionsBackCompatibilityProcessor {
    protected PermissionCanViewClosedOrdersSumsProcessor(@NotNull EntityManager em) {
        // Collections.singleton returns an immutable one-element set, so the superclass cannot add
        // to or remove from it.
        super(em, "AddPermission CanViewClosedOrdersSums", Collections.singleton(Permission.CAN_VIEW_CLOSED_ORDERS_SUMS));
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Returns the superclass change id unchanged.
        return super.getChangeId();
    }
}
