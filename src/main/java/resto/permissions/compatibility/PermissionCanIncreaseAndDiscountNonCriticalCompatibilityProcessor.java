/*
 * Supplies the inherited back-compatibility processor with CAN_INCREASE_AND_DISCOUNT_NON_CRITICAL
 * as its one permission, the entity manager and a fixed label.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanIncreaseAndDiscountNonCriticalCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanIncreaseAndDiscountNonCriticalCompatibilityProcessor(@NotNull EntityManager em)
    {
        super(em, "AddPermission CAN_INCREASE_AND_DISCOUNT_NON_CRITICAL", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        // Returns the superclass result untouched, so behaviour is the same as if the method were
        // not overridden.
        return super.getChangeId();
    }

    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_INCREASE_AND_DISCOUNT_NON_CRITICAL);
}
