/*
 * Passes the permission CAN_CLOCK_OUT_WITH_DEBT, wrapped in an immutable one-element set, and a
 * fixed change id to the inherited compatibility processing.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanClockOutWithDebtProcessor extends PermissionsBackCompatibilityProcessor {
    public PermissionCanClockOutWithDebtProcessor(@NotNull EntityManager em) {
        // Collections.singleton builds an immutable set, so any later attempt to add or remove
        // from it throws UnsupportedOperationException.
        super(em, CHANGE_ID, Collections.singleton(Permission.CAN_CLOCK_OUT_WITH_DEBT));
    }

    @NotNull
    @Override
    public String getChangeId() {
        return super.getChangeId();
    }

    /**
     * A compile-time constant, so it is inlined into the constructor call.
     */
    private static final String CHANGE_ID = "AddPermissions CanClockOutWithDebt";
}
