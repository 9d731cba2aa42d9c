/*
 * Compatibility step with a protected constructor that gives the base class the
 * CAN_ASSIGN_COURIERS permission as an immutable singleton set; getChangeId delegates without
 * change.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanAssignCouriersCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanAssignCouriersCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CanAssignCouriers", Collections.singleton(Permission.CAN_ASSIGN_COURIERS));
    }

    @NotNull
    @Override
    public String getChangeId() {
        return super.getChangeId();
    }
}
