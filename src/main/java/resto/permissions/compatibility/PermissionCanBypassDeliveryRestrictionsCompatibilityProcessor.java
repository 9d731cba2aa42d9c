/*
 * Publicly constructible compatibility step for the single delivery restriction bypass permission,
 * passed as a one-element EnumSet.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanBypassDeliveryRestrictionsCompatibilityProcessor
        extends PermissionsBackCompatibilityProcessor {

    public PermissionCanBypassDeliveryRestrictionsCompatibilityProcessor(@NotNull EntityManager em) {
        // The name comes from the enum constant: name() gives CAN_BYPASS_DELIVERY_RESTRICTIONS, so
        // the base class receives AddPermission CAN_BYPASS_DELIVERY_RESTRICTIONS, and renaming the
        // constant changes that string.
        super(em, "AddPermission " + Permission.CAN_BYPASS_DELIVERY_RESTRICTIONS.name(),
                EnumSet.of(Permission.CAN_BYPASS_DELIVERY_RESTRICTIONS));
    }

    @NotNull
    @Override
    public String getChangeId() {
        return super.getChangeId();
    }
}
