/*
 * Compatibility step with a protected constructor that gives the base class the
 * CAN_ASSIGN_COURIER_MYSELF permission as an immutable singleton set; getChangeId delegates
 * without change.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanAssignCourierMyselfCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanAssignCourierMyselfCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CanAssignCourierMyself", Collections.singleton(Permission.CAN_ASSIGN_COURIER_MYSELF));
    }

    @NotNull
    @Override
    public String getChangeId() {
        return super.getChangeId();
    }
}
