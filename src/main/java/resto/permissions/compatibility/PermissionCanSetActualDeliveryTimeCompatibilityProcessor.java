/*
 * Back-compatibility processor for the single permission CAN_SET_ACTUAL_DELIVERY_TIME. The
 * permission set is built inline in the super call rather than kept in a static field.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanSetActualDeliveryTimeCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanSetActualDeliveryTimeCompatibilityProcessor(@NotNull EntityManager em) {
        // The EnumSet is created anew for each instance, so no set is shared between processors of
        // this type.
        super(em, "AddPermission CAN_SET_ACTUAL_DELIVERY_TIME", EnumSet.of(Permission.CAN_SET_ACTUAL_DELIVERY_TIME));
    }

    @NotNull
    @Override
    public String getChangeId() {
        // Delegates to the superclass, so the change id is whatever the superclass derives.
        return super.getChangeId();
    }
}
