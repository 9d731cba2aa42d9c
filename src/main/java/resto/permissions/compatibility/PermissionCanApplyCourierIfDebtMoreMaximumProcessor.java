/*
 * Publicly constructible compatibility step that gives the base class the single
 * CAN_APPLY_COURIER_IF_DEBT_MORE_MAXIMUM permission in an immutable singleton set; getChangeId
 * returns the base class value unchanged.
 */
package resto.permissions.compatibility;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanApplyCourierIfDebtMoreMaximumProcessor extends PermissionsBackCompatibilityProcessor {
    public PermissionCanApplyCourierIfDebtMoreMaximumProcessor(@NotNull EntityManager em) {
        super(em, "AddPermissions CanApplyCourierIfDebtMoreMaximum", Collections.singleton(Permission.CAN_APPLY_COURIER_IF_DEBT_MORE_MAXIMUM));
    }

    @Override
    @NotNull
    public String getChangeId() {
        return super.getChangeId();
    }
}
